// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc.audio;

/** The microphone and speaker the engine records from and plays out to. */
public interface AudioDeviceModule {
  void release();

  void setSpeakerMute(boolean mute);

  void setMicrophoneMute(boolean mute);
}
