// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the keys of a ring (shared by every participant in shared-key mode) and tells the frame
 * cryptors made with it when a key arrives.
 */
public class FrameCryptorKeyProvider {
  private final boolean sharedKey;
  private final byte[][] sharedKeys;
  private final List<FrameCryptor> cryptors = new ArrayList<>();
  private boolean disposed;

  FrameCryptorKeyProvider(boolean sharedKey, int keyRingSize) {
    this.sharedKey = sharedKey;
    this.sharedKeys = new byte[keyRingSize][];
  }

  /** Keeps a copy of the key at the ring index; false for an index outside the ring. */
  public boolean setSharedKey(int index, byte[] key) {
    List<FrameCryptor> told;
    synchronized (this) {
      checkKeyProviderExists();
      if (index < 0 || index >= sharedKeys.length || key == null || key.length == 0) {
        return false;
      }
      if (sharedKeys[index] != null) Arrays.fill(sharedKeys[index], (byte) 0);
      sharedKeys[index] = key.clone();
      told = new ArrayList<>(cryptors);
    }
    for (FrameCryptor cryptor : told) cryptor.keysChanged();
    return true;
  }

  /** Zeroes the keys; the cryptors made with this provider are left with none. */
  public void dispose() {
    List<FrameCryptor> told;
    synchronized (this) {
      checkKeyProviderExists();
      disposed = true;
      for (byte[] key : sharedKeys) {
        if (key != null) Arrays.fill(key, (byte) 0);
      }
      Arrays.fill(sharedKeys, null);
      told = new ArrayList<>(cryptors);
      cryptors.clear();
    }
    for (FrameCryptor cryptor : told) cryptor.keysChanged();
  }

  synchronized boolean hasKey(String participantId, int index) {
    return sharedKey && index >= 0 && index < sharedKeys.length && sharedKeys[index] != null;
  }

  synchronized boolean register(FrameCryptor cryptor) {
    if (disposed) return false;
    cryptors.add(cryptor);
    return true;
  }

  synchronized void unregister(FrameCryptor cryptor) {
    cryptors.remove(cryptor);
  }

  private void checkKeyProviderExists() {
    if (disposed) {
      throw new IllegalStateException("FrameCryptorKeyProvider has been disposed.");
    }
  }
}
