package com.taltavex.app

import android.os.Looper
import android.util.AtomicFile
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

class RavenAppLockPolicyStore(
  file: File,
  private val finishCommit: (AtomicFile, FileOutputStream) -> Unit = { policy, stream ->
    policy.finishWrite(stream)
  },
) {
  // AtomicFile may leave its <name>.bak fallback behind, so the policy counts
  // as present when either the base file or the backup exists.
  private val policy = AtomicFile(file)
  // Observers are keyed by normalized absolute path, so stores opened on the same file share them.
  private val identity = file.absoluteFile.normalize().path

  fun enabled(): Boolean {
    synchronized(monitor) {
      if (!policy.baseFile.exists() && !File("${policy.baseFile.path}.bak").exists()) return false
      return try {
        // Anything but the exact DISABLED body, including empty or truncated content, reads as
        // enabled.
        when (policy.readFully().toString(Charsets.UTF_8)) {
          DISABLED -> false
          ENABLED -> true
          else -> true
        }
      } catch (e: Exception) {
        // A policy that cannot be proven disabled must fail closed.
        true
      }
    }
  }

  fun save(enabled: Boolean): Boolean {
    val committed = synchronized(monitor) {
      // While observers are registered, writes are only accepted on the main thread.
      val registered = observers[identity]
      if (!registered.isNullOrEmpty() && Looper.myLooper() != Looper.getMainLooper()) return false
      var stream: FileOutputStream? = null
      try {
        val body = if (enabled) ENABLED else DISABLED
        val bytes = body.encodeToByteArray()
        stream = policy.startWrite()
        stream.write(bytes)
        stream.fd.sync()
        finishCommit(policy, stream)
        // Cleared so a later failure cannot call failWrite on an already committed stream.
        stream = null

        // Only report success when the committed file reads back as the requested value.
        if (!policy.readFully().contentEquals(bytes)) return false
        // Listeners are snapshotted under the lock and notified only after it is released.
        observers[identity]?.toList().orEmpty()
      } catch (e: Exception) {
        stream?.let { partial -> runCatching { policy.failWrite(partial) } }
        return false
      }
    }
    committed.forEach { listener -> listener(enabled) }
    return true
  }

  fun observe(listener: (Boolean) -> Unit): Closeable {
    check(Looper.myLooper() == Looper.getMainLooper()) {
      "App-lock UI policy observers must run on the main thread"
    }
    val current = synchronized(monitor) {
      observers.getOrPut(identity) { mutableSetOf() }.add(listener)
      // Registering before reading under one lock means any save committing later notifies this
      // listener.
      enabled()
    }
    listener(current)
    return Closeable {
      synchronized(monitor) {
        val registered = observers[identity] ?: return@Closeable
        registered.remove(listener)
        if (registered.isEmpty()) observers.remove(identity)
      }
    }
  }

  private companion object {
    const val ENABLED = "RAVEN_APP_LOCK_V1\nENABLED\n"
    const val DISABLED = "RAVEN_APP_LOCK_V1\nDISABLED\n"
    /**
     * Shared by every instance, so all stores serialize on one lock.
     */
    val monitor = Any()
    val observers = mutableMapOf<String, MutableSet<(Boolean) -> Unit>>()
  }
}
