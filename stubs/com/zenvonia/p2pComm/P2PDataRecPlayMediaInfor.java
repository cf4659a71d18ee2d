/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): the media of the SD file being played.
 */
package com.zenvonia.p2pComm;

public class P2PDataRecPlayMediaInfor {
	public int VideoTag;
}
