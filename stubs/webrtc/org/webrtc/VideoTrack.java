// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A video track: a MediaStreamTrack of kind "video" that keeps its sinks (no frames reach them). */
public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new ArrayList<>();

  VideoTrack(String id) {
    super(id, VIDEO_TRACK_KIND);
  }

  public void addSink(VideoSink sink) {
    if (sink == null) {
      throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    }
    synchronized (sinks) {
      if (!sinks.contains(sink)) {
        sinks.add(sink);
      }
    }
  }

  public void removeSink(VideoSink sink) {
    synchronized (sinks) {
      sinks.remove(sink);
    }
  }
}
