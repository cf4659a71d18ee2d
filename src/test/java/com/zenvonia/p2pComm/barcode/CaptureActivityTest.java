/*
 * Drives the QR scanner activity under Robolectric. It starts the activity and fires the surface
 * callbacks by hand so that CameraManager holds a shadowed camera. It then feeds preview frames
 * and checks how the activity finishes. Each frame goes from the shadow camera's preview callback
 * to decoding, and the answer arrives through the main looper, so every delivery waits for queued
 * main-looper work before running it. Pausing must end the DecodeThread and release the camera.
 */
package com.zenvonia.p2pComm.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvonia.ShirestarCam.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	ActivityController<CaptureActivity> controller;
	CaptureActivity activity;
	ShadowCamera camera;
	Camera.Size size;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		activity = controller.get();
		// The SurfaceView is taken as the first child of the content view. Robolectric creates no
		// surface by itself, so surfaceCreated is invoked on each callback, and the next lines
		// expect a camera to exist afterwards.
		SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
		camera = shadowOf(CameraManager.get().camera);
		size = CameraManager.get().camera.getParameters().getPreviewSize();
	}

	@After
	public void end() {
		// The pause test has already paused and left camera null, so a second pause is skipped in
		// that case.
		if (CameraManager.get().camera != null) controller.pause();
	}

	/** Delivers a frame and waits for the activity's answer. */
	void deliver(byte[] frame) throws Exception {
		camera.invokePreviewCallback(frame);
		// Polls up to 500 times at 10 ms, about five seconds in all, while the main looper has
		// nothing queued, then runs whatever arrived.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	byte[] blank() {
		// One luma byte per pixel plus half as much again for chroma. For example, a 640x480
		// preview gives 460800 bytes, all set to a light grey of 200.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 200);
		return frame;
	}

	byte[] qrFrame() throws Exception {
		byte[] frame = blank();
		// Encodes the text at the full preview size; a set module becomes 0 in the luma plane
		// only, so a dark code stands on the grey background.
		BitMatrix m = new QRCodeWriter().encode("cam:ABCD-123456", BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				if (m.get(x, y)) frame[y * size.width + x] = 0;
		return frame;
	}

	@Test
	public void frameWithQrCodeReturnsItsText() throws Exception {
		deliver(qrFrame());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("cam:ABCD-123456", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
	}

	@Test
	public void frameWithoutCodeAsksForTheNextOne() throws Exception {
		deliver(blank());
		// A frame with no code must not end the activity, and the QR frame that follows still
		// decodes, which shows scanning went on.
		assertFalse(activity.isFinishing());
		deliver(qrFrame());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseEndsDecodingAndReleasesTheCamera() {
		controller.pause();
		// No DecodeThread may still be alive once pause returns.
		for (Thread t : Thread.getAllStackTraces().keySet()) assertFalse(t instanceof DecodeThread);
		assertTrue(camera.isReleased());
		assertNull(CameraManager.get().camera);
	}
}
