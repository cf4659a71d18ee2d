/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): DDNS settings; SupportDDNS is filled by the camera.
 */
package com.zenvonia.p2pComm;

public class P2PDataDDNSCfg {
	public int Port;
	public int SupportDDNS;

	public boolean isSupportDDNS() { return SupportDDNS != 0; }
}
