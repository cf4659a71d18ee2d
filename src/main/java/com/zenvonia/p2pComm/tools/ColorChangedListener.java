package com.zenvonia.p2pComm.tools;

/**
 * Told the wheel colour under the dot each time ColorPickView's dot moves.
 */
public interface ColorChangedListener {
	void onColorChanged(int color);
}
