// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** A data channel; the project opens none, it only appears in PeerConnection.Observer. */
public class DataChannel {
  private DataChannel() {}
}
