// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** The texture a camera captures into; the stand-in captures nothing into it. */
public class SurfaceTextureHelper {
  private final String threadName;
  private boolean disposed;

  private SurfaceTextureHelper(String threadName) {
    this.threadName = threadName;
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return sharedContext == null ? null : new SurfaceTextureHelper(threadName);
  }

  public synchronized void dispose() {
    disposed = true;
  }

  @Override
  public String toString() {
    return "SurfaceTextureHelper(" + threadName + (disposed ? ", disposed)" : ")");
  }
}
