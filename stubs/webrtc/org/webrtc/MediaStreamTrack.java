// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** A track of audio or video with an enabled flag; it carries no media. */
public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  public enum MediaType {
    MEDIA_TYPE_AUDIO,
    MEDIA_TYPE_VIDEO;
  }

  private final String id;
  private final String kind;
  private boolean enabled = true;
  private boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    checkExists();
    return id;
  }

  public String kind() {
    checkExists();
    return kind;
  }

  public synchronized boolean enabled() {
    checkExists();
    return enabled;
  }

  public synchronized boolean setEnabled(boolean enable) {
    checkExists();
    enabled = enable;
    return true;
  }

  public synchronized void dispose() {
    checkExists();
    disposed = true;
  }

  synchronized boolean isDisposed() {
    return disposed;
  }

  MediaType mediaType() {
    return VIDEO_TRACK_KIND.equals(kind) ? MediaType.MEDIA_TYPE_VIDEO : MediaType.MEDIA_TYPE_AUDIO;
  }

  private synchronized void checkExists() {
    if (disposed) {
      throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
  }
}
