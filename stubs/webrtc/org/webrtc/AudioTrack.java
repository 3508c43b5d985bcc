// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** An audio track: a MediaStreamTrack of kind "audio". */
public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, AUDIO_TRACK_KIND);
  }
}
