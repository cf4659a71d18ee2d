/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): IR LED settings.
 */
package com.zenvonia.p2pComm;

public class P2PDataIRLedConfig {
	public int IRLED_Opened;
	public int LED_EXTCNT;
	public int LEDAllSwitchClosed;

	public void LEDAllSwitchSetClosed(boolean closed) { LEDAllSwitchClosed = closed ? 1 : 0; }
}
