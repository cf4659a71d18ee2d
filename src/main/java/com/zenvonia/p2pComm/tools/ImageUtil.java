package com.zenvonia.p2pComm.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {
	/**
	 * Decodes the image file scaled to width x height; null when it cannot be read.
	 */
	public static Bitmap loadScaledBitmap(String path, int width, int height) {
		Bitmap bm = BitmapFactory.decodeFile(path);
		if (bm == null) return null;
		// The bitmap is scaled to exactly width x height, so the aspect ratio is not kept. The
		// image is first decoded at full size.
		return Bitmap.createScaledBitmap(bm, width, height, true);
	}
}
