// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/** The cipher a FrameCryptor uses on media frames. */
public enum FrameCryptorAlgorithm {
  AES_GCM
}
