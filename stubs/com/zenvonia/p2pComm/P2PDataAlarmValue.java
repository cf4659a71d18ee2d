/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): the last alarm the camera raised; type 10 carries a PM2.5 reading.
 */
package com.zenvonia.p2pComm;

public class P2PDataAlarmValue {
	public int ALMTYPE;
	public int ALMValue;
}
