// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** The microphone source; it captures nothing. */
public class AudioSource extends MediaSource {
  AudioSource() {}
}
