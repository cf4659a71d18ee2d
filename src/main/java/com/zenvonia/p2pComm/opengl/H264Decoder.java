/*
 * Wraps an Android MediaCodec H.264 decoder that renders into a Surface the caller supplies.
 * Callers set the surface with setSurface, then feed NAL units to decodeNal. That method caches
 * the SPS and PPS from the stream, configures and starts the codec once both are known, and queues
 * each NAL as input. configure starts a PlaybackThread that calls drainOutput repeatedly;
 * drainOutput releases decoded buffers to the surface and notifies the FrameListener. The volatile
 * isPlaying flag is shared by both threads: reset clears it and joins the playback thread before
 * stopping the codec.
 */
package com.zenvonia.p2pComm.opengl;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.zenvonia.p2pComm.tools.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(16)
public class H264Decoder {
    
    MediaCodec codec = null;

    private Thread _threadDecodePlay = null;
    /**
     * PlaybackThread loops while this is true; clearing it is how reset ends that thread.
     */
    volatile boolean isPlaying;
    
    private byte[] m_PPS = null;
    private byte[] m_SPS = null;
    int width, height, channel=0;
    /**
     * Counts cacheParamSets calls since the last reset; after more than 80 calls with neither set
     * seen, built-in sets are used.
     */
    private int  nCntnSpsPpsCount = 0;

    MediaFormat mediaFormat;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;

    /**
     * Built-in parameter sets, chosen by width in cacheParamSets when the stream supplies none.
     */
    private static final byte[] H264_SPS_1280x720 = 
    {0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte) 0x0, (byte) 0x1f,
    (byte) 0x95, (byte) 0xa8, (byte) 0x14, 0x1, 0x6e, 0x40};
	private static final byte[] H264_PPS_1280x720 = 
    {0x00, 0x00, 0x00, 0x01, 0x68, (byte)0xce, 0x3c, (byte)0x80};
	
	private static final byte[] H264_SPS_640x480 = 
    {0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte) 0x0, (byte) 0x1f,
    (byte) 0x95, (byte) 0xa8, (byte) 0x14, 0x1, 0x6e, 0x40};
	private static final byte[] H264_PPS_640x480 = 
    {0x00, 0x00, 0x00, 0x01, 0x68, (byte)0xce, 0x3c, (byte)0x80};
	
	private static final byte[] H264_SPS_320x240 = 
	{0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte) 0x0, (byte) 0x1e,
    (byte) 0x95, (byte)0xa8, (byte) 0x28, 0xf, 0x64};
	private static final byte[] H264_PPS_320x240 = 
	{0x00, 0x00, 0x00, 0x01, 0x68, (byte)0xce, 0x3c, (byte)0x80};
	
	private static final byte[] H264_SPS_default = 
	{0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte) 0x0, (byte) 0x14,
    (byte) 0x95, (byte)0xa8, (byte) 0x50, 0x7e, 0x40};
	private static final byte[] H264_PPS_default = 
	{0x00, 0x00, 0x00, 0x01, 0x68, (byte)0xce, 0x3c, (byte)0x80};
	
	private boolean m_dfault_settings = false;
    
    /**
     * Number of NALs queued since the last configure; drainOutput does not read output until it
     * reaches 3.
     */
    private volatile int inputCount = 0;

    @TargetApi(16)
	public H264Decoder(){
        try {
            // An IOException from creating the codec is rethrown unchecked through rethrow, so the
            // constructor declares no exception.
            codec = MediaCodec.createDecoderByType("video/avc");

            if( codec == null )
            {
            	LogUtil.logError("ESN_CODEC", "Cannot found Video/AVC Decoder !!!");
            }
        }
        catch(Throwable t){ throw rethrow(t); }
    }

    static String joinStrings(String[] arrs)
    {
    	// Concatenates without separators; null gives an empty string.
    	String strs = "";
    	if( arrs == null ) return strs;
    	for( int n = 0; n < arrs.length; ++n)
    		strs += arrs[n];
    	
    	return strs;
    }
    
    @TargetApi(16)
	public static void logCodecs()
    {
    	for(int n = 0;n<MediaCodecList.getCodecCount();n++){
    		MediaCodecInfo dinfo =  MediaCodecList.getCodecInfoAt(n); 
    		LogUtil.logDebug("ESN_CODEC", String.format("MediaCodec[%d], %s, %s, Support: %s", n, dinfo.getName(), dinfo.isEncoder() ? "Encoder":"Decoder", joinStrings(dinfo.getSupportedTypes())));
    	}
    }
    
    @TargetApi(16)
    public static boolean isH264Available()
    {
    	boolean bAvailble = false;
		try {
			logCodecs();
			// The test decoder is released at once; any exception counts as unavailable.
			MediaCodec _codec = MediaCodec.createDecoderByType("video/avc");
			if( _codec != null ) 
			{
				bAvailble = true; 
				_codec.release();
			}
		} catch (Exception e) {}

        return bAvailble;
    }

    public void onFrameDecoded(ByteBuffer outdata, int tmstmp, int nFrames )
    {
        if( listener != null ){
            listener.onFrameDecoded(this, nFrames);
        }
    }

    public void reset(boolean bClearParams, boolean bRecreateCodec)
    {
    	// bClearParams drops the cached SPS and PPS so they must be found again; bRecreateCodec
    	// replaces the codec instead of only stopping it. Exceptions are logged, not thrown.
    	try {
            nCntnSpsPpsCount = 0;
            // Clearing isPlaying first lets PlaybackThread leave its loop; the join waits at most
            // 1 second for it before the codec is stopped.
            isPlaying = false;
            Thread.sleep(30);
            if( _threadDecodePlay != null ) _threadDecodePlay.join(1000);
            if( codec != null ) 
            {
            	codec.stop();            	
            	if( bRecreateCodec )
	            {
	            	codec.release();
	            	codec = null;
	            	codec = MediaCodec.createDecoderByType("video/avc");
	            }
            }            
            else codec = MediaCodec.createDecoderByType("video/avc");
            
            // A zero size makes the next decodeNal see a size change, which clears the cached sets
            // again.
            height = 0;
            width = 0;
            if (bClearParams) { m_SPS = null; m_PPS = null; }
            inputBuffers = null;
            outputBuffers = null;
            inputCount = 0;
            Thread.sleep(50);
        } catch (Exception e) { e.printStackTrace();  LogUtil.logError("ESN_CODEC", e.getLocalizedMessage()); }        
    }

    void cacheParamSets(byte[] nal)
    {
    	// Once both sets are cached, later NALs are not inspected.
    	if( m_SPS != null && m_PPS != null ) return;
    	// Byte 4 is the NAL header after a four-byte start code, so each NAL must be at least 5
    	// bytes long.
    	int nal_type = nal[4] & 0x1F;
        // NAL type 7 is the SPS and 8 the PPS; other types leave the cached sets alone.
        if (nal_type == 7) {
            m_SPS = nal;
            Log.w("ESNLog", "m_SPS Get " + nal.length);
        } else if (nal_type == 8) {            
            Log.w("ESNLog", "m_PPS Get " + nal.length);
            m_PPS = nal;
        } 
            
        // The fallback applies only when neither set has been seen; if just one arrived, both stay
        // as found.
        if ((nCntnSpsPpsCount > 80 || m_dfault_settings) && m_SPS == null && m_PPS == null) 
        {
            // Width picks the pair: 1920 takes the first, 800 the second, 400 the third, and 320
            // or less the default.
            if (width > 1280) {
                m_SPS = H264_SPS_1280x720;
                m_PPS = H264_PPS_1280x720;
            } else if (width > 640) {
                m_SPS = H264_SPS_640x480;
                m_PPS = H264_PPS_640x480;
            } else if (width > 320) {
                m_SPS = H264_SPS_320x240;
                m_PPS = H264_PPS_320x240;
            } else {
                m_SPS = H264_SPS_default;
                m_PPS = H264_PPS_default;
            }
            Log.w("ESNLog", "SPS_PPS Def");
        }

        ++nCntnSpsPpsCount;
    }

    FrameListener listener = null;

    public boolean configure(int outWidth, int outHeight, int nChn, byte[] sps, byte[] pps )  throws IOException{
        // setSurface must come first; this returns false when there is no codec or surface, or
        // when either size is under 12.
        if( codec == null || surface == null || outWidth < 12 || outHeight < 12 ) return false;
        
        channel = nChn;
        LogUtil.logWarn("ESNLog", String.format("initH264Decoder Curr:%d x %d, Play:%s, NewFormat %d x %d, Surface:%s", 
        		width, height, isPlaying ? "Y":"N", outWidth, outHeight, surface.toString()));
        // Stops any running playback but keeps the cached sets, which the arguments then replace.
        reset(false, false);                      
        m_SPS = sps;
        m_PPS = pps;
        
        try {        	
        	this.height = outHeight;
            this.width = outWidth;

            mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            // The input limit is one byte per pixel, so 640 x 480 allows 307200 bytes.
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, this.width * this.height );

            // csd-0 and csd-1 are the MediaCodec keys for the H.264 SPS and PPS.
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(m_SPS));
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(m_PPS));
            inputCount = 0;
            
            codec.configure(mediaFormat, surface, null, 0);
            codec.start();
            
            try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            
            bufferInfo = new MediaCodec.BufferInfo();

            // These arrays are indexed by the buffer indices that dequeueInputBuffer and
            // dequeueOutputBuffer return.
            inputBuffers  = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();

            // isPlaying is set before the thread starts, so the thread's loop never sees false
            // and exits at once.
            isPlaying = true;
            _threadDecodePlay = new Thread(new PlaybackThread(this));
            _threadDecodePlay.start();
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
        	LogUtil.logError("ESNLog", "initH264Decoder ERROR !!!");
            // After a failure the codec is rebuilt from scratch, so a later call can configure it
            // again.
            reset(true, true);
            if( codec != null ) 
            {
            	codec.release();
            	codec = null;
            }
            codec = MediaCodec.createDecoderByType("video/avc");
            return false;
        }
	}	
    
    public boolean decodeNal(int type, byte[] bytes, int outWidth, int outHeight, int nChn) throws IOException
    {
        if(surface == null ) return false;

        // A new picture size discards the cached sets, so sets for the new size are collected from
        // the stream again.
        if( outWidth != width || outHeight != height )
        {
            reset(true, false);
            this.height = outHeight;
            this.width = outWidth;
        }

        // Runs before the playing check, so the NAL that carries the SPS or PPS can complete the
        // pair and lead to configure.
        cacheParamSets(bytes);
        
        if( codec == null || !isPlaying )
        {
        	// NALs that arrive before playback starts are dropped with false until both sets are
        	// known.
        	if( m_SPS != null && m_PPS != null  )
        	{
        		configure(outWidth, outHeight, 0, m_SPS, m_PPS);
        	}
        	else return false;
        }

        // configure may have failed, so the codec and isPlaying are checked again.
        if( codec == null )
        {
        	return false;
        }

        if( !isPlaying )
        {
        	return false;
        }
        
        int inputBufferIndex;
        if( inputBuffers == null ) inputBuffers = codec.getInputBuffers();
        try{
        	// Waits up to 100000 microseconds, that is 100 ms, for a free input buffer.
        	inputBufferIndex = codec.dequeueInputBuffer(100000);
        }
        catch(Exception e){ 
        	e.printStackTrace();
        	LogUtil.logError("ESNLog", "$$$ H264 dequeueInputBuffer Error"); 
        	// A dequeue failure rebuilds the codec and clears the sets, so decoding restarts from
        	// the next SPS and PPS.
        	reset(true, true);
        	return false; 
    	}

        if (inputBufferIndex >= 0) 
        {
        	try {
        		ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                // A NAL larger than the buffer's remaining space throws here; the buffer array is
                // refreshed and the NAL is dropped.
                inputBuffer.put(bytes);
            }
        	catch( Exception e ){
            	e.printStackTrace();
            	LogUtil.logError("ESNLog", "$$$ H264 ByteBuffer.put Error， FrmLen:" + bytes.length); 
                inputBuffers  = codec.getInputBuffers();
                return false;
        	}
            
            // Every NAL is queued with timestamp 0 and no flags.
            codec.queueInputBuffer(inputBufferIndex, 0, bytes.length, 0, 0);
            ++inputCount;
        } else {  
            // On timeout the NAL is dropped, yet the method still returns true.
            inputBuffers  = codec.getInputBuffers();
            
            LogUtil.logError("ESNLog", "DecodeH264NAL GetBuffTimeout");            
        }  
        
        
        return true;
    }
    
    Surface surface = null;
    int unused = 0;

    public boolean setSurface(Surface s, boolean default_set){
        // With default_set true, cacheParamSets uses the built-in sets at once when the stream has
        // provided neither.
        m_dfault_settings = default_set;
        surface = s;
        return true;        
    }

    public boolean isPlaying(){
        return isPlaying;
    }

    void drainOutput(){
    	
    	// Until 3 inputs are queued this only sleeps 30 ms, so the playback loop does not spin.
    	if( inputCount < 3 )
    	{
    		try {
    			Thread.sleep(30);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		return;
    	}	    		    
	    
	    // Polls for 100 microseconds; INFO_TRY_AGAIN_LATER means nothing was ready.
	    int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 100);  
	    switch(outputBufferIndex){
	    	case MediaCodec.INFO_TRY_AGAIN_LATER:
	            break;
	            
	        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:  
	            Log.d("ESNLog", "------------ New format " + codec.getOutputFormat());  
	            outputBuffers = codec.getOutputBuffers();  
	            break;
	            
	        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:  
	            Log.d("ESNLog", "----------- INFO_OUTPUT_BUFFERS_CHANGED");
	            outputBuffers = codec.getOutputBuffers();
	            break;
	            
	        default:
	        	ByteBuffer outBuffer = outputBuffers[outputBufferIndex];
	            if (outBuffer != null)
	            {	
	            	// presentationTimeUs is in microseconds; dividing by 1000 gives milliseconds.
	            	onFrameDecoded(outBuffer, (int)(bufferInfo.presentationTimeUs /1000), 0);	                
	                Log.d("ESNLog", "Decode OK! " + outBuffer.slice());
	            }
	            
	            // Passing true renders the buffer to the configured surface as it is released.
	            codec.releaseOutputBuffer(outputBufferIndex, true);  
	            break;
        }       
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so a checked exception escapes undeclared. The return
        // type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
