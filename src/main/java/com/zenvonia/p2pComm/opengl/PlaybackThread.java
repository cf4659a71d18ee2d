/*
 * Runs the output side of an H264Decoder on its own thread, calling drainOutput until the
 * decoder's isPlaying flag is cleared, which is how reset ends it.
 */
package com.zenvonia.p2pComm.opengl;

import android.util.Log;

import com.zenvonia.p2pComm.tools.LogUtil;

class PlaybackThread implements Runnable
{
    final H264Decoder decoder;
    PlaybackThread(H264Decoder decoder){
        this.decoder = decoder;
    }

    @Override
    public void run() {
        LogUtil.logDebug("ESNLog", "DecoderPlaythread Start !");
        decoder.outputBuffers  = decoder.codec.getOutputBuffers();
        while( decoder.isPlaying )
        {
        	try{
        	// Any exception is swallowed with a 30 ms pause, so only isPlaying stops the loop.
        	decoder.drainOutput();
        	}
        	catch(Exception e) {
        		try {
					Thread.sleep(30);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
        	}
        }

        Log.d("ESNLog", "DecoderPlaythread Stop!");
    }

}
