// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** Sends one local track (or nothing, on a receive-only transceiver). */
public class RtpSender {
  private MediaStreamTrack track;

  RtpSender(MediaStreamTrack track) {
    this.track = track;
  }

  public synchronized MediaStreamTrack track() {
    return track;
  }

  synchronized void setTrack(MediaStreamTrack track) {
    this.track = track;
  }
}
