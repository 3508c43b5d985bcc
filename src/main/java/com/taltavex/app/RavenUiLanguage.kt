/*
 * Saves and reads the UI language under "language" in the "raven-ui" preferences.
 */
package com.taltavex.app

import android.content.Context
import com.taltavex.core.designsystem.RavenLanguage
import java.util.Locale

internal object RavenUiLanguage {
    fun read(context: Context): RavenLanguage {
        val saved = context
            .getSharedPreferences("raven-ui", Context.MODE_PRIVATE)
            .getString("language", null)
        // With no saved tag, the device locale's language code goes to fromTag, so the UI follows
        // the system.
        return RavenLanguage.fromTag(saved ?: Locale.getDefault().language)
    }

    /**
     * Saves the choice by its tag, where read finds it.
     */
    fun write(context: Context, language: RavenLanguage) {
        // apply saves to disk in the background, but read sees the value at once.
        context
            .getSharedPreferences("raven-ui", Context.MODE_PRIVATE)
            .edit()
            .putString("language", language.tag)
            .apply()
    }
}
