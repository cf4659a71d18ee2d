/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): the camera's live media parameters.
 */
package com.zenvonia.p2pComm;

public class P2PDevMediaType {
	public int vdFrame_Width;
	public int vdFrame_Height;
	public int vdFrame_PTZSpeed;
	public int H264VGA;

	public boolean H264VGADevice() { return H264VGA != 0; }
}
