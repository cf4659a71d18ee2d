/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): the number of music files on the camera.
 */
package com.zenvonia.p2pComm;

public class P2PDataMusicInfor {
	public int FileCount;
}
