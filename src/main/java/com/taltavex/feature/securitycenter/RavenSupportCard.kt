/*
 * Draws the security center's support card: a rounded, bordered, full-width surface holding a
 * title, the support email address, two outlined buttons and a short note under them. Every label
 * is given to ravenText in Ukrainian, Russian and English, while the email line is printed as
 * stored in RavenSupportLinks. The card only reports taps through its two callbacks, so the caller
 * decides what happens on a tap.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

/**
 * Stateless and takes no modifier, so it always fills the parent's width. Both callbacks are
 * passed straight to their buttons' onClick and run once per tap.
 */
@Composable
fun RavenSupportCard(
    onSupport: () -> Unit,
    onAccountDeletionRequest: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(1.dp, RavenColors.border.copy(alpha = 0.7f)),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                ravenText("Підтримка та акаунт", "Поддержка и аккаунт", "Support and account"),
                fontWeight = FontWeight.SemiBold,
            )
            // The address comes from the same constant that SUPPORT_MAILTO is built from, so the
            // shown text and the mail link cannot drift apart.
            Text(
                RavenSupportLinks.SUPPORT_EMAIL,
                color = RavenColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = onSupport,
                modifier = Modifier.fillMaxWidth().testTag("security-support-email"),
            ) {
                Text(ravenText("Написати в підтримку", "Написать в поддержку", "Email support"))
            }
            OutlinedButton(
                onClick = onAccountDeletionRequest,
                modifier = Modifier.fillMaxWidth().testTag("security-account-deletion-request"),
            ) {
                Text(
                    ravenText(
                        "Запит на видалення акаунта",
                        "Запрос на удаление аккаунта",
                        "Account deletion request",
                    ),
                )
            }
            // The note says that opening the page only starts a request and erases no data. Any
            // change to what onAccountDeletionRequest does should keep this wording true in all
            // three languages.
            Text(
                ravenText(
                    "Відкриється сторінка запиту на видалення акаунта й пов’язаних даних. Підтримка перевірить належність акаунта; перехід за посиланням не видаляє дані.",
                    "Откроется страница запроса удаления аккаунта и связанных данных. Поддержка проверит принадлежность аккаунта; переход по ссылке не удаляет данные.",
                    "Opens the account and associated data deletion request page. Support verifies ownership; opening the link does not erase data.",
                ),
                color = RavenColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
