/*
 * Runs a camera preview, hands single preview frames to a DecodeThread, and finishes with the
 * decoded text once the thread reports a hit. The main-thread handler receives the thread's
 * messages: message 3 carries a zxing Result, and message 4 asks for another frame. Scanning
 * starts only when both the activity is resumed and the preview surface exists, whichever comes
 * last. onPause stops the preview, tells the thread to quit, and closes the shared camera, so each
 * resume starts from scratch.
 */
package com.zenvonia.ShirestarCam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.zenvonia.p2pComm.barcode.CameraManager;
import com.zenvonia.p2pComm.barcode.DecodeThread;

import java.io.IOException;

/**
 * Scans a QR code with the camera: it shows the preview, decodes frames on a DecodeThread until
 * one holds a code, and returns the code's text as its RESULT_OK result under "SCAN_RESULT".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = CaptureActivity.class.getSimpleName();

	private SurfaceView surfaceView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
	 * starting at once and waiting for the surface.
	 */
	private boolean hasSurface = false;
	private DecodeThread decodeThread;

	/**
	 * Bound to the main looper, so setResult and finish run on the UI thread even though the
	 * decode thread sends the messages.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 3:
					// Message 3 must carry a zxing Result in obj; its text becomes the activity's
					// result.
					setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", ((Result) message.obj).getText()));
					finish();
					break;
				case 4:
					// Message 4 means the last frame held no code, so the next preview frame is
					// requested.
					requestFrame();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause that kept the surface, scanning restarts here, because surfaceCreated will
		// not be called again.
		if (hasSurface) startScanning(surfaceView.getHolder());
		else surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onPause() {
		if (decodeThread != null) {
			// The preview is stopped first, which also clears the one-shot callback, so no frame
			// reaches the thread while it shuts down.
			CameraManager.get().stopPreview();
			Message.obtain(decodeThread.getHandler(), 2).sendToTarget();
			try {
				// Waits at most 500 ms; if the thread is still running after that, the camera is
				// closed anyway.
				decodeThread.join(500);
			} catch (InterruptedException e) {
				// continue
			}
			// Cleared so that a late message 4 finds no thread in requestFrame and requests
			// nothing.
			decodeThread = null;
		}
		CameraManager.get().closeDriver();
		super.onPause();
	}

	public Handler getHandler() {
		return handler;
	}

	private void startScanning(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
		} catch (IOException e) {
			Log.e(TAG, "Camera not opened", e);
			// Without a camera, no decode thread is started and the screen stays on an empty
			// surface.
			return;
		}
		decodeThread = new DecodeThread(this, null, null, new ResultPointCallback() {
			public void foundPossibleResultPoint(ResultPoint point) {
				Log.d(TAG, "Possible result point " + point);
			}
		});
		decodeThread.start();
		CameraManager.get().startPreview();
		// Requests the first frame; every later frame is requested only when message 4 arrives.
		requestFrame();
	}

	private void requestFrame() {
		if (decodeThread != null) CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 1);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a second start if the callback fires again while the surface already
		// exists.
		if (!hasSurface) {
			hasSurface = true;
			startScanning(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
