/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): SD-card recording settings.
 */
package com.zenvonia.p2pComm;

public class P2PDataSDCardRecCfg {
	public int nRecMode;
	public int nRecFrameW;
	public int nRecFrameH;
	public int nRecLong;
	public int bRecVoice;
	public int bRecLoop;
}
