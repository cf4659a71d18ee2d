/*
 * Groups zxing barcode formats into fixed lists: nine one-dimensional formats, QR code alone, and
 * Data Matrix alone.
 */
package com.zenvonia.p2pComm.barcode;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Vector;

/**
 * The groups of barcode formats that the scanner decodes when it is given none.
 */
final class DecodeFormatManager {
  static final Vector<BarcodeFormat> ONE_D_FORMATS = new Vector<BarcodeFormat>(Arrays.asList(
      BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
      BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
      BarcodeFormat.CODABAR));
  static final Vector<BarcodeFormat> QR_CODE_FORMATS = new Vector<BarcodeFormat>(Arrays.asList(BarcodeFormat.QR_CODE));
  static final Vector<BarcodeFormat> DATA_MATRIX_FORMATS = new Vector<BarcodeFormat>(Arrays.asList(BarcodeFormat.DATA_MATRIX));

  /**
   * Private so that the class is used only for its static lists.
   */
  private DecodeFormatManager() {
  }
}
