// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

import android.content.Context;

/**
 * A capturer on one of the enumerator's cameras. It starts and stops, and switches to the next
 * camera, but produces no frames.
 */
class CameraCapturer implements CameraVideoCapturer {
  private final CameraEnumerator enumerator;
  private String cameraName;
  private CapturerObserver observer;
  private boolean capturing;
  private boolean disposed;

  CameraCapturer(CameraEnumerator enumerator, String cameraName) {
    this.enumerator = enumerator;
    this.cameraName = cameraName;
  }

  @Override
  public synchronized void initialize(
      SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    checkNotDisposed();
    if (capturerObserver == null) {
      throw new RuntimeException("capturerObserver not set.");
    }
    observer = capturerObserver;
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    checkNotDisposed();
    if (observer == null) {
      throw new IllegalStateException("CameraCapturer must be initialized before startCapture.");
    }
    if (capturing) {
      return;
    }
    capturing = true;
    // This is reported at once with no camera opened, whereas WebRTC reports it only after the
    // camera has opened.
    observer.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    if (!capturing) {
      return;
    }
    capturing = false;
    observer.onCapturerStopped();
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    String next;
    synchronized (this) {
      String[] names = enumerator.getDeviceNames();
      if (disposed || names.length < 2) {
        next = null;
      } else {
        int current = 0;
        for (int index = 0; index < names.length; index++) {
          if (names[index].equals(cameraName)) {
            current = index;
          }
        }
        next = names[(current + 1) % names.length];
        cameraName = next;
      }
    }
    // Unlike WebRTC, which switches on its camera thread and reports from there, this stub calls
    // the handler right away on the caller's thread.
    if (switchEventsHandler == null) {
      return;
    }
    if (next == null) {
      switchEventsHandler.onCameraSwitchError("No camera to switch to.");
    } else {
      switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(next));
    }
  }

  @Override
  public synchronized void dispose() {
    stopCapture();
    disposed = true;
  }

  private void checkNotDisposed() {
    if (disposed) {
      throw new IllegalStateException("CameraCapturer is disposed.");
    }
  }
}
