// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** Makes key providers and the frame cryptors of RTP senders and receivers. */
public class FrameCryptorFactory {
  private FrameCryptorFactory() {}

  public static FrameCryptorKeyProvider createFrameCryptorKeyProvider(
      boolean sharedKey,
      byte[] ratchetSalt,
      int ratchetWindowSize,
      byte[] uncryptedMagicBytes,
      int failureTolerance,
      int keyRingSize,
      boolean discardFrameWhenCryptorNotReady,
      FrameCryptorKeyDerivationAlgorithm keyDerivationAlgorithm) {
    if (ratchetSalt == null || keyRingSize <= 0 || keyDerivationAlgorithm == null) {
      return null;
    }
    // This stub keeps only sharedKey and keyRingSize; the ratchet salt, ratchet window, magic
    // bytes, failure tolerance and discard flag are ignored, though the native key provider uses
    // them.
    return new FrameCryptorKeyProvider(sharedKey, keyRingSize);
  }

  public static FrameCryptor createFrameCryptorForRtpSender(
      PeerConnectionFactory factory,
      RtpSender rtpSender,
      String participantId,
      FrameCryptorAlgorithm algorithm,
      FrameCryptorKeyProvider keyProvider) {
    return create(factory, rtpSender, participantId, algorithm, keyProvider);
  }

  public static FrameCryptor createFrameCryptorForRtpReceiver(
      PeerConnectionFactory factory,
      RtpReceiver rtpReceiver,
      String participantId,
      FrameCryptorAlgorithm algorithm,
      FrameCryptorKeyProvider keyProvider) {
    return create(factory, rtpReceiver, participantId, algorithm, keyProvider);
  }

  private static FrameCryptor create(
      PeerConnectionFactory factory,
      Object rtpEndpoint,
      String participantId,
      FrameCryptorAlgorithm algorithm,
      FrameCryptorKeyProvider keyProvider) {
    if (factory == null || rtpEndpoint == null || participantId == null || algorithm == null || keyProvider == null) {
      return null;
    }
    FrameCryptor cryptor = new FrameCryptor(participantId, keyProvider);
    return keyProvider.register(cryptor) ? cryptor : null;
  }
}
