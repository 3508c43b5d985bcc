// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** Receives video frames. */
public interface VideoSink {
  void onFrame(VideoFrame frame);
}
