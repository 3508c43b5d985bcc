// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** A video source fed by a capturer; it records whether its capturer is running. */
public class VideoSource extends MediaSource {
  private boolean capturing;

  private final CapturerObserver capturerObserver =
      new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
          synchronized (VideoSource.this) {
            capturing = success;
          }
        }

        @Override
        public void onCapturerStopped() {
          synchronized (VideoSource.this) {
            capturing = false;
          }
        }
      };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  synchronized boolean isCapturing() {
    return capturing;
  }
}
