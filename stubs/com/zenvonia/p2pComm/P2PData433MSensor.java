/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): one 433 MHz sensor.
 */
package com.zenvonia.p2pComm;

public class P2PData433MSensor {
	public String Name = "";
	public int StoreIndex;
}
