// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** One media section of a PeerConnection: a sender and a receiver of one media type. */
public class RtpTransceiver {
  /**
   * Unlike the library's enum, whose constants carry a native index, each constant here carries an
   * SDP direction attribute; STOPPED shares "inactive" with INACTIVE, so fromSdp never returns
   * STOPPED.
   */
  public enum RtpTransceiverDirection {
    SEND_RECV("sendrecv"),
    SEND_ONLY("sendonly"),
    RECV_ONLY("recvonly"),
    INACTIVE("inactive"),
    STOPPED("inactive");

    final String sdpAttribute;

    RtpTransceiverDirection(String sdpAttribute) {
      this.sdpAttribute = sdpAttribute;
    }

    boolean sends() {
      return this == SEND_RECV || this == SEND_ONLY;
    }

    boolean receives() {
      return this == SEND_RECV || this == RECV_ONLY;
    }

    static RtpTransceiverDirection of(boolean sends, boolean receives) {
      if (sends && receives) return SEND_RECV;
      if (sends) return SEND_ONLY;
      if (receives) return RECV_ONLY;
      return INACTIVE;
    }

    static RtpTransceiverDirection fromSdp(String attribute) {
      for (RtpTransceiverDirection direction : values()) {
        if (direction != STOPPED && direction.sdpAttribute.equals(attribute)) return direction;
      }
      return null;
    }
  }

  private final MediaStreamTrack.MediaType mediaType;
  private final RtpSender sender;
  private final RtpReceiver receiver;
  private RtpTransceiverDirection direction;
  private RtpTransceiverDirection currentDirection;
  private String mid;
  private boolean stopped;
  private boolean remoteTrackAnnounced;

  RtpTransceiver(
      MediaStreamTrack.MediaType mediaType,
      RtpSender sender,
      RtpReceiver receiver,
      RtpTransceiverDirection direction) {
    this.mediaType = mediaType;
    this.sender = sender;
    this.receiver = receiver;
    this.direction = direction;
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public synchronized boolean isStopped() {
    return stopped;
  }

  public synchronized RtpTransceiverDirection getCurrentDirection() {
    return currentDirection;
  }

  synchronized RtpTransceiverDirection direction() {
    return direction;
  }

  synchronized void setDirection(RtpTransceiverDirection direction) {
    this.direction = direction;
  }

  synchronized void setCurrentDirection(RtpTransceiverDirection currentDirection) {
    this.currentDirection = currentDirection;
  }

  synchronized String mid() {
    return mid;
  }

  synchronized void setMid(String mid) {
    this.mid = mid;
  }

  synchronized void stop() {
    stopped = true;
    direction = RtpTransceiverDirection.STOPPED;
    currentDirection = RtpTransceiverDirection.STOPPED;
  }

  /** True the first time the remote side is seen sending on this section. */
  synchronized boolean announceRemoteTrack() {
    if (remoteTrackAnnounced) return false;
    remoteTrackAnnounced = true;
    return true;
  }
}
