// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** An EGL context for rendering; the stand-in renders nothing, so it only tracks its release. */
public interface EglBase {
  interface Context {}

  static EglBase create() {
    return new EglBase() {
      private final Context context = new Context() {};
      private boolean released;

      @Override
      public synchronized Context getEglBaseContext() {
        if (released) {
          throw new IllegalStateException("EglBase has been released.");
        }
        return context;
      }

      @Override
      public synchronized void release() {
        released = true;
      }
    };
  }

  Context getEglBaseContext();

  void release();
}
