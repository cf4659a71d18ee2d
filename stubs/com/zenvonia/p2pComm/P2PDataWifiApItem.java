/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): one access point.
 */
package com.zenvonia.p2pComm;

public class P2PDataWifiApItem {
	public String SSID = "";
	public int ConnectAp;

	public boolean isConnectAp() { return ConnectAp != 0; }
}
