/*
 * Runs a background thread with its own message loop, where barcode frames are decoded. The
 * constructor builds the decode hints. run() prepares the Looper, creates a DecodeHandler with
 * those hints and only then releases the latch, so getHandler() blocks its callers until the
 * handler exists. start() must therefore come before getHandler(), which otherwise waits forever.
 */
package com.zenvonia.p2pComm.barcode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.zenvonia.ShirestarCam.CaptureActivity;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * This thread does all the heavy lifting of decoding the images.
 */
public class DecodeThread extends Thread {

  private final CaptureActivity activity;
  private final Hashtable<DecodeHintType, Object> hints;
  private Handler handler;
  private final CountDownLatch latch;

  public DecodeThread(CaptureActivity activity,
                      Vector decodeFormats,
                      String characterSet,
                      ResultPointCallback resultPointCallback) {
    this.activity = activity;
    latch = new CountDownLatch(1);
    hints = new Hashtable<DecodeHintType, Object>(3);
        
    // No formats given: decode the default format groups
    if (decodeFormats == null || decodeFormats.isEmpty()) {
	  decodeFormats = new Vector();
      decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
      decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
      decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
	  }
	// With no formats given, the one-dimensional, QR Code and Data Matrix groups are all tried.
	hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
	
    if (characterSet != null) {
      hints.put(DecodeHintType.CHARACTER_SET, characterSet);
    }
	
    // Hashtable rejects null values, so a null resultPointCallback makes this put throw
    // NullPointerException.
    hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
  }

  public Handler getHandler() {
    try {
      // If the wait is interrupted, the returned handler may still be null.
      latch.await();
    } catch (InterruptedException ie) {
      // continue
    }
    return handler;
  }

  @Override
  public void run() {
    Looper.prepare();
    handler = new DecodeHandler(activity, hints);
    latch.countDown();
    Looper.loop();
  }

}
