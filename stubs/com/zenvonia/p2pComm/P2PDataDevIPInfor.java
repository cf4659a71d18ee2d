/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): the camera's network settings and name.
 */
package com.zenvonia.p2pComm;

public class P2PDataDevIPInfor {
	public String CamName = "";
	public int UpdateIP;
}
