package com.zenvonia.ShirestarCam;

/**
 * Attribute sets read by the app's custom views; color_picker holds outer radius, ring width and
 * default colour at indices 0, 1 and 2.
 */
public final class Styleable {
	public static final int[] color_picker = R.styleable.color_picker;
}
