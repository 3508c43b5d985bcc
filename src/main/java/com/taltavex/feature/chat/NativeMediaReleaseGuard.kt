package com.taltavex.feature.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.taltavex.core.messaging.SecureAttachment
import java.io.File

private const val PREVIEW_FOLDER = "raven-media-preview"

/**
 * Tracks decrypted media held for previews so it does not outlive its use: each preview's blob
 * and preview file are registered under the attachment's release key, and the start of the next
 * media pick releases them all, wiping the blobs and deleting the preview files. The bytes of a
 * blocked pick are wiped at once.
 */
object NativeMediaReleaseGuard {
    private val held = LinkedHashMap<String, Triple<Context, SecureAttachment, ByteArray>>()

    /** A blob replaced under the same key is wiped; its preview file now belongs to the new entry. */
    @Synchronized
    operator fun set(key: String, media: Triple<Context, SecureAttachment, ByteArray>) {
        val replaced = held.put(key, media)
        if (replaced != null && replaced.third !== media.third) replaced.third.fill(0)
    }

    @Synchronized
    fun startMediaPick(contact: Contact) {
        for ((context, attachment, blob) in held.values) {
            blob.fill(0)
            File(File(context.noBackupFilesDir, PREVIEW_FOLDER), attachment.fileId).delete()
        }
        held.clear()
    }

    fun noteAudioPickBlocked(cap: Long, bytes: ByteArray?) {
        bytes?.fill(0)
    }
}

/** The key an attachment's preview is registered under: its file id. */
fun mediaReleaseKey(attachment: SecureAttachment): String = attachment.fileId

/**
 * Returns the preview file of a decrypted attachment in the app's no-backup preview folder,
 * writing it first if missing: the image itself, or a video's first frame as PNG. Null for other
 * types or when no preview can be made.
 */
fun ensureImagePreviewFile(context: Context, attachment: SecureAttachment, blob: ByteArray): File? = runCatching {
    val folder = File(context.noBackupFilesDir, PREVIEW_FOLDER).apply { mkdirs() }
    val preview = File(folder, attachment.fileId)
    if (preview.isFile) return@runCatching preview
    when {
        attachment.mimeType.startsWith("image/") -> preview.writeBytes(blob)
        attachment.isVideo -> {
            // The retriever reads from a file, which is removed once the frame is taken.
            val source = File(folder, attachment.fileId + ".video")
            try {
                source.writeBytes(blob)
                val retriever = MediaMetadataRetriever()
                val frame = try {
                    retriever.setDataSource(source.path)
                    retriever.frameAtTime
                } finally {
                    retriever.release()
                } ?: return@runCatching null
                try {
                    preview.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
                } finally {
                    frame.recycle()
                }
            } finally {
                source.delete()
            }
        }
        else -> return@runCatching null
    }
    preview
}.getOrNull()
