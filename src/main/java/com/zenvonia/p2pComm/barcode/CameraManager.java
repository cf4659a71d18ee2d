package com.zenvonia.p2pComm.barcode;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The one camera that the scanner uses: opens and closes it, runs its preview and hands single
 * preview frames to a handler.
 */
public final class CameraManager {

  /**
   * The single instance shared by every caller.
   */
  private static final CameraManager cameraManager = new CameraManager();

  Camera camera;

  public static CameraManager get() {
    return cameraManager;
  }

  private CameraManager() {
  }

  /**
   * The camera opens once and is reused. The holder is attached on every call.
   */
  public void openDriver(SurfaceHolder holder) throws IOException {
    if (camera == null) {
      camera = Camera.open();
      // Camera.open() gives null when the device has no back-facing camera.
      if (camera == null) {
        throw new IOException("No camera");
      }
    }
    camera.setPreviewDisplay(holder);
  }

  public void closeDriver() {
    if (camera != null) {
      // Setting camera to null lets openDriver open the camera again.
      camera.release();
      camera = null;
    }
  }

  public void startPreview() {
    if (camera != null) {
      camera.startPreview();
    }
  }

  public void stopPreview() {
    if (camera != null) {
      // The pending one-shot callback is cleared so that no frame arrives after the stop.
      camera.setOneShotPreviewCallback(null);
      camera.stopPreview();
    }
  }

  /**
   * Sends the next preview frame to handler as message what, with the data in obj, the width in
   * arg1 and the height in arg2.
   */
  public void requestPreviewFrame(final Handler handler, final int what) {
    if (camera == null) {
      return;
    }
    // This callback fires for the next frame only, so each frame needs its own request.
    camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
      public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // The size is read at delivery time, from the camera that produced the frame.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
      }
    });
  }

  public PreviewLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
    return new PreviewLuminanceSource(data, width, height);
  }
}
