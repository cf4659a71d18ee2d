/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): the number of paired 433 MHz sensors.
 */
package com.zenvonia.p2pComm;

public class P2PData433MInfor {
	public int RecCount;
}
