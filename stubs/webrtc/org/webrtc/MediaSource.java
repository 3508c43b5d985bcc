// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** A source of media for tracks; disposing it twice is refused like the native one. */
public class MediaSource {
  private boolean disposed;

  MediaSource() {}

  public synchronized void dispose() {
    if (disposed) {
      throw new IllegalStateException("MediaSource has been disposed.");
    }
    disposed = true;
  }
}
