// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc.audio;

import android.content.Context;

/** The audio device module; the stand-in opens no device, it keeps the mute flags it is given. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  private boolean speakerMuted;
  private boolean microphoneMuted;
  private boolean released;

  private JavaAudioDeviceModule() {}

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  public static class Builder {
    private final Context context;

    private Builder(Context context) {
      this.context = context;
    }

    public AudioDeviceModule createAudioDeviceModule() {
      if (context == null) {
        throw new IllegalArgumentException("context must not be null");
      }
      return new JavaAudioDeviceModule();
    }
  }

  @Override
  public synchronized void release() {
    released = true;
  }

  @Override
  public synchronized void setSpeakerMute(boolean mute) {
    checkNotReleased();
    speakerMuted = mute;
  }

  @Override
  public synchronized void setMicrophoneMute(boolean mute) {
    checkNotReleased();
    microphoneMuted = mute;
  }

  private void checkNotReleased() {
    if (released) {
      throw new IllegalStateException("JavaAudioDeviceModule has been released.");
    }
  }
}
