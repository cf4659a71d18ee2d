/*
 * Tests ColorPickView in Robolectric's native graphics mode, so that drawing yields real pixels.
 * The attributes give an outer radius of 50 px, a ring width of 10 px and a green default colour,
 * and colors gathers every colour the listener reports. Most touches go straight to onTouchEvent,
 * while one test dispatches through a parent to see whether the view takes a gesture. drawn lays
 * the view out at 100x100 and draws it, so the dot's pixel can be read.
 */
package com.zenvonia.p2pComm.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.zenvonia.ShirestarCam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickViewTest {
	/**
	 * The opaque colour these tests expect the listener to report for the touched points.
	 */
	static final int DISC = 0xFFDC2828;
	ColorPickView view;
	List<Integer> colors = new ArrayList<Integer>();

	@Before
	public void inflate() {
		view = new ColorPickView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.outer_radius, "50px").addAttribute(R.attr.ring_width, "10px")
				.addAttribute(R.attr.default_color, "#ff00ff00").build());
		view.setOnColorChangedListener(new ColorChangedListener() {
			public void onColorChanged(int color) { colors.add(color); }
		});
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void measuresTheWheelAndReportsColourUnderTheDot() {
		// The exact width of 10 is not kept; both sides come out as twice the outer radius, 100
		// px.
		view.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), 0);
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		touch(MotionEvent.ACTION_MOVE, 60, 40);
		assertEquals(DISC, (int) colors.get(0));
		// The dot is drawn in the default green at the touched point.
		assertEquals(Color.GREEN, drawn().getPixel(60, 40));
	}

	Bitmap drawn() {
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.layout(0, 0, 100, 100);
		view.draw(new Canvas(b));
		return b;
	}

	@Test
	public void dragOutsideIsClampedOntoTheWheel() {
		// the corner is transparent: only a dot clamped onto radius 40 reads the disc
		touch(MotionEvent.ACTION_MOVE, 99, 1);
		assertEquals(DISC, (int) colors.get(0));
		// (99,1) lies about 69 px from the centre (50,50). Scaled onto radius 40 along the same
		// direction it lands near (78.3,21.7), read as (78,22).
		assertEquals(Color.GREEN, drawn().getPixel(78, 22));
	}

	@Test
	public void gestureStartingOutsideTheWheelIsNotTaken() {
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.addView(view);
		parent.layout(0, 0, 100, 100);
		view.layout(0, 0, 100, 100);
		long t = SystemClock.uptimeMillis();
		// The press at (98,2) falls outside the wheel, so the view does not take the gesture and
		// the move never reaches the listener.
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 98, 2, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 95, 5, 0));
		assertTrue(colors.isEmpty());
	}

	@Test
	public void pickerMadeInCodeTakesTheDefaults() {
		view = new ColorPickView(RuntimeEnvironment.getApplication());
		view.measure(0, 0);
		// With no attributes and unspecified specs, the picker measures 200 px across.
		assertEquals(200, view.getMeasuredWidth());
		// drawn() still forces a 100x100 layout, and the pixel at (95,95) reads white there.
		assertEquals(Color.WHITE, drawn().getPixel(95, 95));
	}
}
