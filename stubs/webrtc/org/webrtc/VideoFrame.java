// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** A video frame; cameras of the stand-in produce none, so nothing constructs one. */
public class VideoFrame {
  private VideoFrame() {}
}
