// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** Told by a VideoCapturer when capture starts and stops. */
public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();
}
