package com.taltavex.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf

/**
 * The languages the UI offers. tag is the ISO 639-1 code stored as the user's choice; label is the
 * language's own name, shown in the language picker.
 */
enum class RavenLanguage(val tag: String, val label: String) {
    UKRAINIAN("uk", "Українська"),
    RUSSIAN("ru", "Русский"),
    ENGLISH("en", "English");

    companion object {
        /** An unknown or missing tag falls back to English, e.g. "de" gives ENGLISH. */
        fun fromTag(tag: String?): RavenLanguage =
            entries.firstOrNull { it.tag.equals(tag?.trim(), ignoreCase = true) } ?: ENGLISH
    }
}

/** The language of the screen being composed; hosts provide the user's choice. */
val LocalRavenLanguage = compositionLocalOf { RavenLanguage.ENGLISH }

/**
 * Picks the text for the current language. Callers always pass Ukrainian, Russian and English, in
 * that order; a tag with no text of its own gets the English one.
 */
@Composable
@ReadOnlyComposable
fun ravenText(uk: String, ru: String, en: String): String = when (LocalRavenLanguage.current.tag) {
    "uk" -> uk
    "ru" -> ru
    else -> en
}
