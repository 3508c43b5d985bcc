// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Makes peer connections, sources and tracks. Each factory has one signaling thread, on which every
 * observer of its peer connections is called, in order, as the native engine does.
 */
public class PeerConnectionFactory {
  private static volatile boolean initialized;

  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;

      private Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public InitializationOptions createInitializationOptions() {
        if (applicationContext == null) {
          throw new IllegalArgumentException("applicationContext must not be null");
        }
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private Builder() {}

    /** The module that records and plays out; the factory's tracks carry no audio through it. */
    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory();
    }
  }

  public static void initialize(InitializationOptions options) {
    if (options == null) {
      throw new IllegalArgumentException("options must not be null");
    }
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  private final ExecutorService signalingThread =
      Executors.newSingleThreadExecutor(
          task -> {
            Thread thread = new Thread(task, "signaling_thread");
            thread.setDaemon(true);
            return thread;
          });
  private int nextTrackNumber;
  private boolean disposed;

  private PeerConnectionFactory() {}

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    checkFactoryExists();
    if (observer == null || rtcConfig == null) {
      return null;
    }
    return new PeerConnection(this, rtcConfig, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    checkFactoryExists();
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    checkFactoryExists();
    if (source == null) {
      throw new IllegalArgumentException("source must not be null");
    }
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    checkFactoryExists();
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    checkFactoryExists();
    if (source == null) {
      throw new IllegalArgumentException("source must not be null");
    }
    return new VideoTrack(id);
  }

  public synchronized void dispose() {
    checkFactoryExists();
    disposed = true;
    signalingThread.shutdown();
  }

  /** A receiver's track, made for a remote media section. */
  synchronized MediaStreamTrack createRemoteTrack(MediaStreamTrack.MediaType type) {
    String id = "remote-" + (++nextTrackNumber);
    return type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack(id) : new AudioTrack(id);
  }

  /** Runs an observer callback on the signaling thread; after dispose callbacks are dropped. */
  void post(Runnable callback) {
    try {
      signalingThread.execute(callback);
    } catch (RejectedExecutionException disposedFactory) {
      // The factory is disposed: nobody is left to be told.
    }
  }

  private synchronized void checkFactoryExists() {
    if (disposed) {
      throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
  }
}
