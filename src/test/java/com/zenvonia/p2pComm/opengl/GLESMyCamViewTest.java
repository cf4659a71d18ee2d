/*
 * Feeds built-up multi-touch sequences to GLESMyCamView and reads the renderer's zoom and offsets.
 * A two-finger spread or squeeze changes zoom, a one-finger drag pans, and a quick second tap
 * resets zoom and offset. A one-finger press and release goes to flingListener as start and end
 * points. A squeeze below the lower zoom limit starts a spring-back animation, and the test waits
 * for it to end.
 */
package com.zenvonia.p2pComm.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLESMyCamViewTest {
	GLESMyCamView view = new GLESMyCamView(RuntimeEnvironment.getApplication());

	void touch(int action, float... xy) {
		// xy holds one x,y pair per pointer; pointer ids follow the array index, and every event
		// uses time 0.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void pinch(float... spacings) {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// The pointer index sits in the action's upper bits, so this is finger 1 going down 100 px
		// to the right of finger 0.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
		// Each spacing moves finger 1 to that distance from finger 0 along the same row, so 110
		// spreads the fingers and 90 squeezes them.
		for (float s : spacings) touch(MotionEvent.ACTION_MOVE, 100, 100, 100 + s, 100);
		// Finger 1 lifts where the last move left it, so the lift adds no new spacing.
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 100 + spacings[spacings.length - 1], 100);
		touch(MotionEvent.ACTION_UP, 100, 100);
	}

	@Test
	public void zoomPanDoubleTapAndTap() {
		final int[] fling = new int[4];
		view.flingListener = new FlingListener() {
			public boolean onFling(int fx, int fy, int tx, int ty) { fling[0] = fx; fling[1] = fy; fling[2] = tx; fling[3] = ty; return true; }
		};
		pinch(110);
		// One spread from 100 to 110 px ends at zoom 1.15.
		assertEquals(1.15F, view.renderer.getZoom(), 1e-5);
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		touch(MotionEvent.ACTION_MOVE, 60, 45);
		// A drag of 10 px right and 5 px up gives a negative offsetX and a positive offsetY.
		touch(MotionEvent.ACTION_UP, 60, 45);
		assertEquals(-0.015F, view.renderer.offsetX, 1e-6);
		assertEquals(0.015F, view.renderer.offsetY, 1e-6);
		touch(MotionEvent.ACTION_DOWN, 55, 50);
		// This tap comes close in place to the previous release, and it resets zoom to 1 and
		// offsets to 0.
		touch(MotionEvent.ACTION_UP, 55, 50);
		assertEquals(1.0F, view.renderer.getZoom(), 0);
		assertEquals(0.0F, view.renderer.offsetX, 0);
		touch(MotionEvent.ACTION_DOWN, 20, 30);
		touch(MotionEvent.ACTION_UP, 25, 35);
		// The listener receives the press and release points unchanged.
		assertArrayEquals(new int[] {20, 30, 25, 35}, fling);
	}

	@Test
	public void zoomingOutKeepsThePictureInView() {
		pinch(110, 120);
		touch(MotionEvent.ACTION_DOWN, 0, 100);
		// Twenty-five steps of 3 px right and 3 px up each, 75 px in all, pan to offsetX -0.30 at
		// this zoom.
		for (int i = 1; i <= 25; i++) touch(MotionEvent.ACTION_MOVE, 3 * i, 100 - 3 * i);
		touch(MotionEvent.ACTION_UP, 75, 25);
		assertEquals(-0.30F, view.renderer.offsetX, 1e-5);
		// Squeezing from 100 to 90 px lowers the zoom to 1.15 and pulls both offsets back to
		// magnitude 0.15, keeping the picture in view.
		pinch(90);
		assertEquals(1.15F, view.renderer.getZoom(), 1e-5);
		assertEquals(-0.15F, view.renderer.offsetX, 1e-5);
		assertEquals(0.15F, view.renderer.offsetY, 1e-5);
	}

	@Test
	public void pinchInBelowLimitSpringsBackToOne() throws Exception {
		pinch(90, 80, 70);
		// animTuning stays true while the spring-back runs; the test waits up to three seconds for
		// it to clear.
		for (int i = 0; i < 300 && view.animTuning; i++) Thread.sleep(10);
		assertEquals(1.0F, view.renderer.getZoom(), 0);
	}
}
