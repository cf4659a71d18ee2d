/*
 * Callback that H264Decoder invokes for each decoded output buffer it drains.
 */
package com.zenvonia.p2pComm.opengl;

public interface FrameListener
{
    public void onFrameDecoded(H264Decoder codec, int nFrames);
}
