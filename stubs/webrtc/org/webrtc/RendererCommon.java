// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** Renderer settings. */
public class RendererCommon {
  public interface RendererEvents {}

  public enum ScalingType {
    SCALE_ASPECT_FIT,
    SCALE_ASPECT_FILL
  }

  private RendererCommon() {}
}
