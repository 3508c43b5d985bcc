// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** A legacy stream of tracks; unified plan passes none to PeerConnection.Observer.onAddTrack. */
public class MediaStream {
  private MediaStream() {}
}
