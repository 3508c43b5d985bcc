package com.taltavex.feature.securitycenter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.designsystem.ravenText

/**
 * The card holds no selection of its own. The caller supplies the current language and applies the
 * change.
 */
@Composable
private fun LanguageCard(
    language: RavenLanguage,
    onLanguageSelected: (RavenLanguage) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(1.dp, RavenColors.border.copy(alpha = 0.7f)),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = ravenText("Мова інтерфейсу", "Язык интерфейса", "Interface language"),
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Each chip takes weight(1f), so they split the row equally. Every new language
            // narrows all chips, and maxLines = 1 then truncates long labels instead of wrapping
            // them.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One equally wide chip per supported language
                RavenLanguage.entries.forEach { option ->
                    FilterChip(
                        selected = option == language,
                        onClick = { onLanguageSelected(option) },
                        label = { Text(option.label, maxLines = 1) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun Hero(storageStatus: EncryptedStorageStatus) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = RavenColors.elevated,
        border = BorderStroke(1.dp, RavenColors.accent.copy(alpha = 0.2f)),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            // This shows the raw enum constant name, so renaming a constant changes the text on
            // screen.
            Text(
                text = storageStatus.name,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
