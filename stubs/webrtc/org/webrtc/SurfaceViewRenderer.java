// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A SurfaceView that shows the frames it is given; the stand-in's tracks give it none. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private EglBase.Context eglContext;
  private boolean mirror;
  private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
  private VideoFrame lastFrame;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    if (eglContext != null) {
      throw new IllegalStateException("SurfaceViewRenderer already initialized.");
    }
    eglContext = sharedContext;
  }

  public synchronized void release() {
    eglContext = null;
    lastFrame = null;
  }

  public synchronized void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
    this.scalingType = scalingType;
  }

  public synchronized void clearImage() {
    lastFrame = null;
  }

  @Override
  public synchronized void onFrame(VideoFrame frame) {
    if (eglContext != null) {
      lastFrame = frame;
    }
  }
}
