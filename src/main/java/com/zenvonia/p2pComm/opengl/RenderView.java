package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * GLES 2 view that shows an H264Decoder's frames through its renderer; it renders only when a
 * frame arrives or the zoom and pan change.
 */
public class RenderView extends GLSurfaceView {
	public VideoRenderer renderer;

	public RenderView(Context context) {
		super(context);
		init();
	}

	public RenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// VideoRenderer's shaders need GLES 2.
		setEGLContextClientVersion(2);
		renderer = new VideoRenderer(this);
		setRenderer(renderer);
		// A frame is drawn only on requestRender, from a decoded frame or a zoom change.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Makes the decoder draw into this view: it decodes to the renderer's surface, and each decoded
	 * frame asks for a render.
	 */
	public void setDecoder(H264Decoder decoder) {
		// Any listener the decoder had before is replaced.
		decoder.listener = new FrameListener() {
			public void onFrameDecoded(H264Decoder codec, int nFrames) {
				requestRender();
			}
		};
		decoder.setSurface(renderer.surface, false);
	}
}
