// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One side of a call. It writes its own SDP (an ICE user fragment and password, a DTLS fingerprint
 * of its own certificate, one media section per transceiver), checks the descriptions it is given
 * against the signaling state machine, gathers a candidate for each TURN server of its
 * configuration once a local description is set, and reports the transport connected once both ends
 * hold each other's descriptions, as ICE needs both agents: the other end is the live connection of
 * this process whose credentials the remote description names. No packet is sent.
 */
public class PeerConnection {
  public enum IceGatheringState {
    NEW,
    GATHERING,
    COMPLETE
  }

  /**
   * Only these four values exist here; the native enum also has COMPLETED, FAILED and
   * DISCONNECTED, and this stub never reports a failed or dropped transport.
   */
  public enum IceConnectionState {
    NEW,
    CHECKING,
    CONNECTED,
    CLOSED
  }

  public enum PeerConnectionState {
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
  }

  /**
   * The native enum also has the two provisional-answer states; here a description of type
   * PRANSWER is refused by applyLocal and applyRemote as unsupported.
   */
  public enum SignalingState {
    STABLE,
    HAVE_LOCAL_OFFER,
    HAVE_REMOTE_OFFER,
    CLOSED
  }

  public enum TlsCertPolicy {
    TLS_CERT_POLICY_SECURE
  }

  public enum IceTransportsType {
    RELAY,
    ALL
  }

  public enum BundlePolicy {
    BALANCED,
    MAXBUNDLE
  }

  public enum RtcpMuxPolicy {
    REQUIRE
  }

  public enum ContinualGatheringPolicy {
    GATHER_ONCE,
    GATHER_CONTINUALLY
  }

  public enum SdpSemantics {
    UNIFIED_PLAN
  }

  /** Told, on the factory's signaling thread, of everything that happens to the connection. */
  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    default void onIceCandidateError(IceCandidateErrorEvent event) {}

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    final List<String> urls;
    final String username;
    final String password;
    final TlsCertPolicy tlsCertPolicy;

    private IceServer(List<String> urls, String username, String password, TlsCertPolicy tlsCertPolicy) {
      this.urls = urls;
      this.username = username;
      this.password = password;
      this.tlsCertPolicy = tlsCertPolicy;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";
      private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;

      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
          throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        }
        this.urls = new ArrayList<>(urls);
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
        this.tlsCertPolicy = tlsCertPolicy;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password, tlsCertPolicy);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String FINGERPRINT = "a=fingerprint:sha-256 ";
  private static final int FIRST_RELAY_PORT = 50000;
  /** The open connections of this process, where an end looks for the other; pairing is one step at a time. */
  private static final Set<PeerConnection> LIVE = ConcurrentHashMap.newKeySet();
  private static final Object PAIRING = new Object();

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final String iceUfrag = randomToken(4);
  private final String icePwd = randomToken(22);
  private final String fingerprint = certificateFingerprint();
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private RTCConfiguration configuration;
  private int sessionVersion = 1;
  private int nextMid;
  private Description localDescription;
  private Description remoteDescription;
  private boolean localIsOfferer;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceGatheringState gatheringState = IceGatheringState.NEW;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private boolean disposed;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
    this.factory = factory;
    this.configuration = configuration;
    this.observer = observer;
    LIVE.add(this);
  }

  public synchronized List<RtpTransceiver> getTransceivers() {
    checkPeerConnectionExists();
    return Collections.unmodifiableList(new ArrayList<>(transceivers));
  }

  public synchronized RtpSender addTrack(MediaStreamTrack track) {
    checkPeerConnectionExists();
    if (track == null || isClosed() || senderOf(track) != null) {
      throw new IllegalStateException("C++ addTrack failed.");
    }
    MediaStreamTrack.MediaType type = track.mediaType();
    // A section the remote offer opened, that has never sent, takes the track (as JSEP says).
    for (RtpTransceiver transceiver : transceivers) {
      if (!transceiver.isStopped()
          && transceiver.getMediaType() == type
          && transceiver.mid() != null
          && transceiver.getSender().track() == null) {
        transceiver.getSender().setTrack(track);
        transceiver.setDirection(
            RtpTransceiver.RtpTransceiverDirection.of(true, transceiver.direction().receives()));
        renegotiationNeeded();
        return transceiver.getSender();
      }
    }
    RtpTransceiver transceiver =
        new RtpTransceiver(
            type,
            new RtpSender(track),
            new RtpReceiver(factory.createRemoteTrack(type)),
            RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
    transceivers.add(transceiver);
    renegotiationNeeded();
    return transceiver.getSender();
  }

  public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (isClosed()) {
      post(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
      return;
    }
    // The constraints argument is ignored in this stub, while the native engine reads offer
    // options such as ICE restart from it.
    List<Section> sections = new ArrayList<>();
    for (RtpTransceiver transceiver : transceivers) {
      if (transceiver.isStopped()) continue;
      if (transceiver.mid() == null) transceiver.setMid(String.valueOf(nextMid++));
      sections.add(sectionOf(transceiver, transceiver.direction()));
    }
    SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, write(sections, true));
    post(() -> sdpObserver.onCreateSuccess(offer));
  }

  public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      post(
          () ->
              sdpObserver.onCreateFailure(
                  "PeerConnection cannot create an answer in a state other than have-remote-offer."));
      return;
    }
    List<Section> sections = new ArrayList<>();
    for (Section offered : remoteDescription.sections) {
      RtpTransceiver transceiver = transceiverWithMid(offered.mid);
      RtpTransceiver.RtpTransceiverDirection local = transceiver.direction();
      sections.add(
          sectionOf(
              transceiver,
              RtpTransceiver.RtpTransceiverDirection.of(
                  local.sends() && offered.direction.receives(),
                  local.receives() && offered.direction.sends())));
    }
    SessionDescription answer =
        new SessionDescription(SessionDescription.Type.ANSWER, write(sections, false));
    post(() -> sdpObserver.onCreateSuccess(answer));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    synchronized (this) {
      String error = applyLocal(sdp);
      if (error != null) {
        post(() -> sdpObserver.onSetFailure(error));
        return;
      }
      post(sdpObserver::onSetSuccess);
      gatherCandidates();
    }
    connectIfNegotiated();
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    synchronized (this) {
      String error = applyRemote(sdp);
      if (error != null) {
        post(() -> sdpObserver.onSetFailure(error));
        return;
      }
      post(sdpObserver::onSetSuccess);
    }
    connectIfNegotiated();
  }

  public synchronized void addIceCandidate(IceCandidate candidate, AddIceObserver addIceObserver) {
    String error = null;
    if (isClosed()) {
      error = "PeerConnection is closed.";
    } else if (remoteDescription == null) {
      error = "The remote description was null";
    } else if (candidate == null
        || candidate.sdp == null
        || !candidate.sdp.startsWith("candidate:")
        || candidate.sdp.trim().split(" ").length < 8) {
      error = "Error processing ICE candidate";
    } else if (!remoteDescription.hasSection(candidate.sdpMid, candidate.sdpMLineIndex)) {
      error = "Error processing ICE candidate: no media section for it";
    }
    if (error != null) {
      String failure = error;
      post(() -> addIceObserver.onAddFailure(failure));
      return;
    }
    // Accepted candidates are only stored and never checked: the connected state comes from
    // connectIfNegotiated pairing two connections of this process, not from connectivity checks on
    // these candidates as in the native engine.
    remoteCandidates.add(candidate);
    post(addIceObserver::onAddSuccess);
  }

  /** Takes new ICE servers; the other settings cannot change once the connection exists. */
  public synchronized boolean setConfiguration(RTCConfiguration config) {
    if (isClosed()
        || config == null
        || config.bundlePolicy != configuration.bundlePolicy
        || config.rtcpMuxPolicy != configuration.rtcpMuxPolicy
        || config.sdpSemantics != configuration.sdpSemantics) {
      return false;
    }
    configuration = config;
    return true;
  }

  public synchronized void close() {
    if (isClosed()) return;
    LIVE.remove(this);
    signalingState = SignalingState.CLOSED;
    iceConnectionState = IceConnectionState.CLOSED;
    for (RtpTransceiver transceiver : transceivers) {
      transceiver.stop();
    }
    post(() -> observer.onSignalingChange(SignalingState.CLOSED));
    post(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
    post(() -> observer.onConnectionChange(PeerConnectionState.CLOSED));
  }

  /** Closes the connection and frees its receivers' tracks; local tracks stay with their owner. */
  public synchronized void dispose() {
    close();
    if (disposed) return;
    disposed = true;
    for (RtpTransceiver transceiver : transceivers) {
      MediaStreamTrack remote = transceiver.getReceiver().track();
      if (!remote.isDisposed()) remote.dispose();
    }
    transceivers.clear();
  }

  private String applyLocal(SessionDescription sdp) {
    if (isClosed()) return "Failed to set local description: PeerConnection is closed.";
    Description parsed = Description.parse(sdp);
    if (parsed == null) return "Failed to set local description: SessionDescription is NULL or invalid.";
    if (!parsed.fingerprint.equals(fingerprint) || !parsed.ufrag.equals(iceUfrag)) {
      return "Failed to set local description: it was not made by this PeerConnection.";
    }
    for (Section section : parsed.sections) {
      if (transceiverWithMid(section.mid) == null) {
        return "Failed to set local description: unknown mid " + section.mid;
      }
    }
    if (sdp.type == SessionDescription.Type.OFFER) {
      if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
        return "Failed to set local offer sdp: Called in wrong state: " + signalingState;
      }
      localDescription = parsed;
      localIsOfferer = true;
      changeSignalingState(SignalingState.HAVE_LOCAL_OFFER);
    } else if (sdp.type == SessionDescription.Type.ANSWER) {
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        return "Failed to set local answer sdp: Called in wrong state: " + signalingState;
      }
      if (!parsed.answers(remoteDescription)) {
        return "Failed to set local answer sdp: media sections do not match the offer.";
      }
      localDescription = parsed;
      localIsOfferer = false;
      completeNegotiation(parsed);
      changeSignalingState(SignalingState.STABLE);
    } else {
      return "Failed to set local description: type " + sdp.type.canonicalForm() + " is not supported.";
    }
    return null;
  }

  private String applyRemote(SessionDescription sdp) {
    if (isClosed()) return "Failed to set remote description: PeerConnection is closed.";
    Description parsed = Description.parse(sdp);
    if (parsed == null) return "Failed to set remote description: SessionDescription is NULL or invalid.";
    if (parsed.fingerprint.equals(fingerprint)) {
      return "Failed to set remote description: it carries this PeerConnection's own certificate.";
    }
    if (sdp.type == SessionDescription.Type.OFFER) {
      if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        return "Failed to set remote offer sdp: Called in wrong state: " + signalingState;
      }
      for (Section section : parsed.sections) {
        RtpTransceiver transceiver = transceiverWithMid(section.mid);
        if (transceiver == null) {
          transceiver = unassociatedTransceiver(section.type);
          if (transceiver == null) {
            transceiver =
                new RtpTransceiver(
                    section.type,
                    new RtpSender(null),
                    new RtpReceiver(factory.createRemoteTrack(section.type)),
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
            transceivers.add(transceiver);
          }
          transceiver.setMid(section.mid);
        } else if (transceiver.getMediaType() != section.type) {
          return "Failed to set remote offer sdp: media type of mid " + section.mid + " changed.";
        }
        announceRemoteTrack(transceiver, section);
      }
      remoteDescription = parsed;
      changeSignalingState(SignalingState.HAVE_REMOTE_OFFER);
    } else if (sdp.type == SessionDescription.Type.ANSWER) {
      if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
        return "Failed to set remote answer sdp: Called in wrong state: " + signalingState;
      }
      if (!parsed.answers(localDescription)) {
        return "Failed to set remote answer sdp: media sections do not match the offer.";
      }
      for (Section section : parsed.sections) {
        announceRemoteTrack(transceiverWithMid(section.mid), section);
      }
      remoteDescription = parsed;
      completeNegotiation(parsed);
      changeSignalingState(SignalingState.STABLE);
    } else {
      return "Failed to set remote description: type " + sdp.type.canonicalForm() + " is not supported.";
    }
    return null;
  }

  /** The answer fixes each section's direction; the offerer sees it from the other side. */
  private void completeNegotiation(Description answer) {
    for (Section section : answer.sections) {
      RtpTransceiver transceiver = transceiverWithMid(section.mid);
      transceiver.setCurrentDirection(
          localIsOfferer
              ? RtpTransceiver.RtpTransceiverDirection.of(
                  section.direction.receives(), section.direction.sends())
              : section.direction);
    }
  }

  private void announceRemoteTrack(RtpTransceiver transceiver, Section section) {
    if (section.direction.sends() && transceiver.announceRemoteTrack()) {
      post(() -> observer.onAddTrack(transceiver.getReceiver(), new MediaStream[0]));
      post(() -> observer.onTrack(transceiver));
    }
  }

  private void gatherCandidates() {
    if (gatheringState != IceGatheringState.NEW || localDescription.sections.isEmpty()) return;
    gatheringState = IceGatheringState.GATHERING;
    post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
    boolean bundled = configuration.bundlePolicy == BundlePolicy.MAXBUNDLE;
    // Candidates are made up rather than gathered: a loopback address, ports counted up from
    // 50000, and no contact with any server, so STUN urls yield nothing. The native engine finds
    // host candidates on the device's interfaces, server-reflexive ones through STUN and relay
    // ones through TURN allocations.
    int port = FIRST_RELAY_PORT;
    for (int index = 0; index < localDescription.sections.size(); index++) {
      if (bundled && index > 0) break;
      String mid = localDescription.sections.get(index).mid;
      if (configuration.iceTransportsType == IceTransportsType.ALL) {
        emitCandidate(mid, index, "host", "udp", 126, port++);
      }
      for (IceServer server : configuration.iceServers) {
        // A TURN server allocates a relay only to a client with its credentials.
        if (server.username.isEmpty() || server.password.isEmpty()) continue;
        for (String url : server.urls) {
          String transport = relayTransport(url);
          if (transport != null) emitCandidate(mid, index, "relay", transport, 0, port++);
        }
      }
    }
    if (configuration.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
      gatheringState = IceGatheringState.COMPLETE;
      post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }
  }

  private void emitCandidate(String mid, int index, String type, String transport, int typePreference, int port) {
    long priority = ((long) typePreference << 24) | (65535L << 8) | 255L;
    String foundation = Integer.toUnsignedString((type + transport).hashCode());
    IceCandidate candidate =
        new IceCandidate(
            mid,
            index,
            "candidate:" + foundation + " 1 " + transport + " " + priority + " 127.0.0.1 " + port
                + " typ " + type + ("relay".equals(type) ? " raddr 0.0.0.0 rport 0" : "")
                + " generation 0 ufrag " + iceUfrag);
    post(() -> observer.onIceCandidate(candidate));
  }

  /** "udp" or "tcp" for a TURN url, null for any other kind of server. */
  private static String relayTransport(String url) {
    boolean turns = url.startsWith("turns:");
    if (!turns && !url.startsWith("turn:")) return null;
    String query = URI.create("x://" + url.substring(url.indexOf(':') + 1)).getQuery();
    if (query != null && query.contains("transport=tcp")) return "tcp";
    if (query != null && query.contains("transport=udp")) return "udp";
    return turns ? "tcp" : "udp";
  }

  /** The end that completes the pair (each holding the other's descriptions) connects both. */
  private void connectIfNegotiated() {
    // Only two connections in this process can pair; if the remote description came from anywhere
    // else, both ends stay NEW with no error, whereas the native engine would run checks and reach
    // CONNECTED or FAILED.
    synchronized (PAIRING) {
      synchronized (this) {
        if (!negotiated()) return;
        for (PeerConnection other : LIVE) {
          if (other == this) continue;
          synchronized (other) {
            if (other.negotiated()
                && other.localDescription.names(remoteDescription)
                && localDescription.names(other.remoteDescription)) {
              connect();
              other.connect();
              return;
            }
          }
        }
      }
    }
  }

  private boolean negotiated() {
    return signalingState == SignalingState.STABLE
        && localDescription != null
        && remoteDescription != null
        && iceConnectionState == IceConnectionState.NEW;
  }

  private void connect() {
    iceConnectionState = IceConnectionState.CONNECTED;
    post(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
    post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTING));
    post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    post(() -> observer.onIceConnectionReceivingChange(true));
    post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
  }

  private void renegotiationNeeded() {
    // A request made while not stable is dropped in this stub; the native engine checks again once
    // signaling returns to stable and fires the callback then.
    if (signalingState == SignalingState.STABLE) post(observer::onRenegotiationNeeded);
  }

  private void changeSignalingState(SignalingState state) {
    if (signalingState == state) return;
    signalingState = state;
    post(() -> observer.onSignalingChange(state));
  }

  private Section sectionOf(RtpTransceiver transceiver, RtpTransceiver.RtpTransceiverDirection direction) {
    MediaStreamTrack track = transceiver.getSender().track();
    return new Section(
        transceiver.getMediaType(), transceiver.mid(), direction, track == null ? null : track.id());
  }

  private String write(List<Section> sections, boolean offer) {
    StringBuilder sdp = new StringBuilder();
    sdp.append("v=0\r\n")
        .append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
        .append("s=-\r\n")
        .append("t=0 0\r\n");
    if (!sections.isEmpty()) {
      sdp.append("a=group:BUNDLE");
      for (Section section : sections) sdp.append(' ').append(section.mid);
      sdp.append("\r\n");
    }
    sdp.append("a=msid-semantic: WMS\r\n");
    for (Section section : sections) {
      boolean video = section.type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      // Each section offers one codec, VP8 or Opus, with no header extensions or RTCP feedback
      // lines, much less than the native engine writes into its SDP.
      sdp.append("m=").append(video ? "video 9 UDP/TLS/RTP/SAVPF 96" : "audio 9 UDP/TLS/RTP/SAVPF 111").append("\r\n")
          .append("c=IN IP4 0.0.0.0\r\n")
          .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
          .append("a=ice-pwd:").append(icePwd).append("\r\n")
          .append(FINGERPRINT).append(fingerprint).append("\r\n")
          .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
          .append("a=mid:").append(section.mid).append("\r\n")
          .append("a=").append(section.direction.sdpAttribute).append("\r\n");
      if (section.trackId != null && section.direction.sends()) {
        sdp.append("a=msid:- ").append(section.trackId).append("\r\n");
      }
      sdp.append("a=rtcp-mux\r\n")
          .append(video ? "a=rtpmap:96 VP8/90000" : "a=rtpmap:111 opus/48000/2").append("\r\n");
    }
    return sdp.toString();
  }

  private RtpSender senderOf(MediaStreamTrack track) {
    for (RtpTransceiver transceiver : transceivers) {
      if (transceiver.getSender().track() == track) return transceiver.getSender();
    }
    return null;
  }

  private RtpTransceiver transceiverWithMid(String mid) {
    for (RtpTransceiver transceiver : transceivers) {
      if (mid.equals(transceiver.mid())) return transceiver;
    }
    return null;
  }

  private RtpTransceiver unassociatedTransceiver(MediaStreamTrack.MediaType type) {
    for (RtpTransceiver transceiver : transceivers) {
      if (transceiver.mid() == null && !transceiver.isStopped() && transceiver.getMediaType() == type) {
        return transceiver;
      }
    }
    return null;
  }

  private boolean isClosed() {
    return signalingState == SignalingState.CLOSED;
  }

  private void post(Runnable callback) {
    factory.post(callback);
  }

  private void checkPeerConnectionExists() {
    if (disposed) {
      throw new IllegalStateException("PeerConnection has been disposed.");
    }
  }

  private static String randomToken(int bytes) {
    byte[] random = new byte[bytes];
    RANDOM.nextBytes(random);
    StringBuilder token = new StringBuilder();
    for (byte b : random) token.append(String.format("%02x", b));
    return token.toString();
  }

  /** The SHA-256 fingerprint of this connection's DTLS certificate (random bytes here). */
  private static String certificateFingerprint() {
    byte[] certificate = new byte[64];
    RANDOM.nextBytes(certificate);
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        if (hex.length() > 0) hex.append(':');
        hex.append(String.format("%02X", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** One media section of a description. */
  private static final class Section {
    final MediaStreamTrack.MediaType type;
    final String mid;
    final RtpTransceiver.RtpTransceiverDirection direction;
    final String trackId;

    Section(
        MediaStreamTrack.MediaType type,
        String mid,
        RtpTransceiver.RtpTransceiverDirection direction,
        String trackId) {
      this.type = type;
      this.mid = mid;
      this.direction = direction;
      this.trackId = trackId;
    }
  }

  /** A parsed description: its ICE credentials, certificate fingerprint and media sections. */
  private static final class Description {
    final String ufrag;
    final String fingerprint;
    final List<Section> sections;

    private Description(String ufrag, String fingerprint, List<Section> sections) {
      this.ufrag = ufrag;
      this.fingerprint = fingerprint;
      this.sections = sections;
    }

    /** Null unless the text is SDP with ICE credentials, a fingerprint and a mid for each section. */
    static Description parse(SessionDescription sdp) {
      if (sdp == null || sdp.type == null || sdp.description == null) return null;
      String[] lines = sdp.description.split("\r?\n");
      if (lines.length == 0 || !lines[0].equals("v=0")) return null;
      String ufrag = null;
      String pwd = null;
      String fingerprint = null;
      List<Section> sections = new ArrayList<>();
      MediaStreamTrack.MediaType type = null;
      String mid = null;
      RtpTransceiver.RtpTransceiverDirection direction = null;
      String trackId = null;
      for (int index = 1; index <= lines.length; index++) {
        String line = index < lines.length ? lines[index] : "m=end";
        if (line.startsWith("m=")) {
          if (type != null) {
            if (mid == null) return null;
            sections.add(
                new Section(
                    type, mid, direction == null ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV : direction,
                    trackId));
          }
          if (line.startsWith("m=audio ")) type = MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
          else if (line.startsWith("m=video ")) type = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
          else if (index < lines.length) return null;
          mid = null;
          direction = null;
          trackId = null;
        } else if (line.startsWith("a=ice-ufrag:")) {
          ufrag = line.substring("a=ice-ufrag:".length());
        } else if (line.startsWith("a=ice-pwd:")) {
          pwd = line.substring("a=ice-pwd:".length());
        } else if (line.startsWith(FINGERPRINT)) {
          fingerprint = line.substring(FINGERPRINT.length());
        } else if (line.startsWith("a=mid:")) {
          mid = line.substring("a=mid:".length());
        } else if (line.startsWith("a=msid:")) {
          String[] parts = line.split(" ");
          trackId = parts.length > 1 ? parts[1] : null;
        } else if (line.startsWith("a=") && RtpTransceiver.RtpTransceiverDirection.fromSdp(line.substring(2)) != null) {
          direction = RtpTransceiver.RtpTransceiverDirection.fromSdp(line.substring(2));
        }
      }
      if (ufrag == null || pwd == null || fingerprint == null) return null;
      return new Description(ufrag, fingerprint, sections);
    }

    /** True when the other description carries this one's ICE credentials and certificate. */
    boolean names(Description other) {
      return other != null && ufrag.equals(other.ufrag) && fingerprint.equals(other.fingerprint);
    }

    /** True when this answer has the offer's sections, in order, with the same mids and types. */
    boolean answers(Description offer) {
      if (offer == null || offer.sections.size() != sections.size()) return false;
      for (int index = 0; index < sections.size(); index++) {
        Section offered = offer.sections.get(index);
        Section answered = sections.get(index);
        if (!offered.mid.equals(answered.mid) || offered.type != answered.type) return false;
      }
      return true;
    }

    boolean hasSection(String mid, int index) {
      if (mid != null) {
        for (Section section : sections) {
          if (section.mid.equals(mid)) return true;
        }
        return false;
      }
      return index >= 0 && index < sections.size();
    }
  }
}
