/*
 * Decodes an encrypted attachment into a bitmap in two passes. Each pass opens a fresh reader,
 * because `use` closes the first stream after the bounds pass.
 */
package com.taltavex.feature.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.taltavex.core.messaging.SecureAttachmentReader
import java.io.IOException
import kotlin.jvm.internal.Ref

/** Decodes image bounds and bitmap from independent streams with display-size downsampling. */
suspend fun decodeEncryptedImage(
    openReader: () -> SecureAttachmentReader,
    unpublished: Ref.ObjectRef<Bitmap?>,
): Bitmap {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    openReader().stream().use { BitmapFactory.decodeStream(it, null, options) }
    // Fails with IllegalStateException when the bounds pass yields no positive size, as with data
    // BitmapFactory cannot read.
    check(options.outWidth > 0 && options.outHeight > 0)
    options.inJustDecodeBounds = false
    options.inSampleSize = 1
    // Doubles the sample size until both sides fit within 2048. For a 5000x3000 image, 5000 still
    // exceeds the limit at size 2 (2500), so the loop stops at size 4 (1250x750).
    while (options.outWidth / options.inSampleSize > 2048 ||
        options.outHeight / options.inSampleSize > 2048
    ) options.inSampleSize *= 2
    val image = openReader().stream().use { BitmapFactory.decodeStream(it, null, options) }
        ?: throw IOException("UNSUPPORTED_MEDIA")
    // Stores the bitmap in the caller-owned ref before returning, so the caller can track it for
    // later recycling.
    unpublished.element = image
    return image
}
