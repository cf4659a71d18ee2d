/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): one schedule item; the camera fills SchID and SchTimer, and a timer item counts SchMask down.
 */
package com.zenvonia.p2pComm;

public class P2PDataSchItem {
	public int SchID;
	public int SchTimer;
	public int SchMask;

	public boolean isTimerSchItem() { return SchTimer != 0; }
}
