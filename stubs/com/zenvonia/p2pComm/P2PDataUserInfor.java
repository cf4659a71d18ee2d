/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): the camera's user table.
 */
package com.zenvonia.p2pComm;

public class P2PDataUserInfor {
	public P2PDataUserItem[] Users = new P2PDataUserItem[0];
	public int UserCount;
}
