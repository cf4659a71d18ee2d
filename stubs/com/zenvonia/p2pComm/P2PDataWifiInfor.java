/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): the number of access points found by a Wi-Fi scan.
 */
package com.zenvonia.p2pComm;

public class P2PDataWifiInfor {
	public int number;
}
