package com.taltavex.feature.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Decoders for media already held in memory. */
object Bytes {
    /**
     * Decodes an image for a preview, downsampled like decodeEncryptedImage until both sides fit
     * in 2048 px. Null when the bytes are not a decodable image.
     */
    fun decodePreviewBitmap(bytes: ByteArray): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        options.inJustDecodeBounds = false
        options.inSampleSize = 1
        while (options.outWidth / options.inSampleSize > 2048 ||
            options.outHeight / options.inSampleSize > 2048
        ) options.inSampleSize *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
}
