/*
 * Holds one picture's width, height and bytes, starting empty at zero size.
 */
package com.zenvonia.p2pComm;

public class FrameBuffer {
	public int width   = 0;
	public int height  = 0;
	public byte[] data = new byte[0];
}
