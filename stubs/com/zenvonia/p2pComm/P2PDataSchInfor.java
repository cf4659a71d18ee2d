/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): the number of schedule items.
 */
package com.zenvonia.p2pComm;

public class P2PDataSchInfor {
	public int SchCount;
}
