// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** A failed candidate gathering attempt; the stand-in gathers without failures, so none is made. */
public final class IceCandidateErrorEvent {
  private IceCandidateErrorEvent() {}
}
