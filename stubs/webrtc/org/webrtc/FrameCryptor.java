// Stand-in for the WebRTC native engine (io.github.webrtc-sdk:android), whose native library cannot load on
// this JVM: plain Java with only the members the project calls.
package org.webrtc;

/**
 * Encrypts the frames of one RTP sender, or decrypts those of one RTP receiver, with its
 * provider's key at the chosen index. With no frames flowing, it reports to its observer whether
 * it is ready: OK once enabled with a key, MISSINGKEY while enabled without one.
 */
public class FrameCryptor {
  public enum FrameCryptionState {
    NEW,
    OK,
    MISSINGKEY
  }

  public interface Observer {
    void onFrameCryptionStateChanged(String participantId, FrameCryptionState newState);
  }

  private final String participantId;
  private final FrameCryptorKeyProvider keyProvider;
  private boolean enabled;
  private int keyIndex;
  private boolean disposed;
  private FrameCryptionState state = FrameCryptionState.NEW;
  private Observer observer;

  FrameCryptor(String participantId, FrameCryptorKeyProvider keyProvider) {
    this.participantId = participantId;
    this.keyProvider = keyProvider;
  }

  public void setEnabled(boolean enabled) {
    synchronized (this) {
      checkFrameCryptorExists();
      this.enabled = enabled;
    }
    keysChanged();
  }

  public synchronized boolean isEnabled() {
    checkFrameCryptorExists();
    return enabled;
  }

  public void setKeyIndex(int index) {
    synchronized (this) {
      checkFrameCryptorExists();
      keyIndex = index;
    }
    keysChanged();
  }

  public synchronized void setObserver(Observer observer) {
    checkFrameCryptorExists();
    this.observer = observer;
  }

  public void dispose() {
    synchronized (this) {
      checkFrameCryptorExists();
      disposed = true;
      enabled = false;
      observer = null;
    }
    keyProvider.unregister(this);
  }

  /** Works out the state again after a change of key, index or enabled flag. */
  void keysChanged() {
    Observer told;
    FrameCryptionState next;
    synchronized (this) {
      if (disposed || !enabled) return;
      next = keyProvider.hasKey(participantId, keyIndex) ? FrameCryptionState.OK : FrameCryptionState.MISSINGKEY;
      if (next == state) return;
      state = next;
      told = observer;
    }
    if (told != null) told.onFrameCryptionStateChanged(participantId, next);
  }

  private void checkFrameCryptorExists() {
    if (disposed) {
      throw new IllegalStateException("FrameCryptor has been disposed.");
    }
  }
}
