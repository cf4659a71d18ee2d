package com.zenvonia.p2pComm.barcode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zenvonia.ShirestarCam.CaptureActivity;

import java.util.Hashtable;

/**
 * Class to handle messages to decode an image.
 */
public final class DecodeHandler extends Handler {

  private static final String TAG = DecodeHandler.class.getSimpleName();

  private final CaptureActivity activity;
  private final MultiFormatReader reader;

  /**
   * The reader is configured once with the hints and reused for every frame.
   */
  DecodeHandler(CaptureActivity activity, Hashtable<DecodeHintType, Object> hints) {
    reader = new MultiFormatReader();
    reader.setHints(hints);
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message message) {
    // What 1 decodes the frame in obj, with width in arg1 and height in arg2; what 2 quits this
    // thread's looper and ends the decode thread.
    switch (message.what) {
      case 1:
        decode((byte[]) message.obj, message.arg1, message.arg2);
        break;
      case 2:
        Looper.myLooper().quit();
        break;
    }
  }

  /**
   * Decode a preview frame, and time how long it took. For efficiency,
   * reuse the same reader objects from one decode to the next.
   *
   * @param data   The preview frame.
   * @param width  The width of the preview frame.
   * @param height The height of the preview frame.
   */
  private void decode(byte[] data, int width, int height) {
    long start = System.currentTimeMillis();
    Result rawResult = null;
    PreviewLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
    try {
      // A not-found exception is expected for most frames and is treated as no result.
      rawResult = reader.decodeWithState(bitmap);
    } catch (ReaderException re) {
      // continue
    } finally {
      // Reset runs even after a failure, so state from one frame does not carry into the next.
      reader.reset();
    }

    if (rawResult != null) 
	{
      long end = System.currentTimeMillis();
      Log.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
      // Success posts what 3 with the result and a rendered bitmap to the activity; failure posts
      // what 4, so the activity gets exactly one reply per frame.
      Message message = Message.obtain(activity.getHandler(), 3, rawResult);
      Bundle bundle = new Bundle();
      bundle.putParcelable("barcode_bitmap", source.renderBitmap());
      message.setData(bundle);
      message.sendToTarget();	  
    } else {
      Message message = Message.obtain(activity.getHandler(), 4);
      message.sendToTarget();
    }
  }

}
