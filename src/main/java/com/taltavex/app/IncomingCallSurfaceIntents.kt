package com.taltavex.app

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Builds and recognizes the incoming call Activity routes. The nonce is treated as an
 * opaque key and only its shape is checked.
 */
internal object IncomingCallSurfaceIntents {
    const val OPEN_ACTION: String = "com.taltavex.app.OPEN_INCOMING_SURFACE"
    const val DECLINE_ACTION: String = "com.taltavex.app.DECLINE_INCOMING_SURFACE"
    const val ANSWER_ACTION: String = "com.taltavex.app.ANSWER_INCOMING_SURFACE"

    private val actions = setOf(OPEN_ACTION, DECLINE_ACTION, ANSWER_ACTION)

    fun open(context: Context, nonce: String): Intent = create(context, nonce, OPEN_ACTION)
    fun decline(context: Context, nonce: String): Intent = create(context, nonce, DECLINE_ACTION)
    fun answer(context: Context, nonce: String): Intent = create(context, nonce, ANSWER_ACTION)

    fun nonce(intent: Intent?): String? {
        try {
            // A null intent has a null action, which is not in the set, so it also returns null.
            if (intent?.action !in actions) return null
            val data = intent?.data ?: return null
            // Any query or fragment rejects the URI, so only the bare path form that create builds
            // is accepted.
            if (data.scheme != "raven-call" || data.authority != "incoming" || data.query != null || data.fragment != null) {
                return null
            }
            val segments = data.pathSegments
            if (segments.size != 1) return null
            // It needs exactly one segment of exactly 36 characters, and the content is not
            // otherwise checked.
            return segments.single().takeIf { it.length == 36 }
        } catch (e: Exception) {
            return null
        }
    }

    private fun create(context: Context, nonce: String, action: String): Intent =
        Intent(context, RavenIncomingCallActivity::class.java)
            .setAction(action)
            .setData(
                Uri.Builder()
                    .scheme("raven-call")
                    .authority("incoming")
                    .appendPath(nonce)
                    .build(),
            )
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
}
