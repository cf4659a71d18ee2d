package com.zenvonia.p2pComm.barcode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * The luminance of a camera preview frame in YUV (NV21) layout: its first width*height bytes are
 * the Y plane, which is all that decoding reads.
 */
public final class PreviewLuminanceSource extends LuminanceSource {

  private final byte[] yuvData;

  public PreviewLuminanceSource(byte[] yuvData, int width, int height) {
    super(width, height);
    this.yuvData = yuvData;
  }

  @Override
  public byte[] getRow(int y, byte[] row) {
    int width = getWidth();
    // The caller's array is reused when it holds at least one row.
    if (row == null || row.length < width) {
      row = new byte[width];
    }
    // Row y starts at y*width. For example, row 2 of a 640-wide frame starts at byte 1280.
    System.arraycopy(yuvData, y * width, row, 0, width);
    return row;
  }

  @Override
  public byte[] getMatrix() {
    int area = getWidth() * getHeight();
    // When the array is just the Y plane it is returned as is. Otherwise the chroma bytes are left
    // off: an NV21 frame of 640x480 has 460800 bytes, and the matrix keeps the first 307200.
    if (yuvData.length == area) {
      return yuvData;
    }
    byte[] matrix = new byte[area];
    System.arraycopy(yuvData, 0, matrix, 0, area);
    return matrix;
  }

  /**
   * Draws the Y plane as a greyscale bitmap.
   */
  public Bitmap renderBitmap() {
    int width = getWidth();
    int height = getHeight();
    int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      int grey = yuvData[i] & 0xff;
      // Multiplying by 0x010101 copies the grey byte into R, G and B. For example, 0x80 gives
      // 0xff808080.
      pixels[i] = 0xff000000 | (grey * 0x00010101);
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
}
