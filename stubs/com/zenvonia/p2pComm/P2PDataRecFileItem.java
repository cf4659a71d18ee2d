/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): one file on the SD card.
 */
package com.zenvonia.p2pComm;

public class P2PDataRecFileItem {
	public String NamePath = "";
}
