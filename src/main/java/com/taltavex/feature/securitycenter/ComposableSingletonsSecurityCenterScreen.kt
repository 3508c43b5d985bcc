/*
 * Holds ready-made composable lambdas for the security center screen: a back icon, a card for an
 * unverified identity, and row contents for privacy, device-link, history-transfer and retry
 * buttons. Each is a val built once when the object is first initialized, so callers reuse the
 * same instance instead of creating a new lambda on every recomposition. Every visible string goes
 * through ravenText with Ukrainian, Russian and English variants in that order. Two of the lambdas
 * have empty bodies.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taltavex.core.designsystem.ravenText

// Static composable lambdas shared by the security center screen.
internal object ComposableSingletonsSecurityCenterScreen {
    /**
     * Empty body, so invoking it emits no UI.
     */
    val `lambda$1404283488`: @Composable () -> Unit = {}

    /**
     * The icon gets a content description because nothing else labels it, so accessibility
     * services can announce it as Back.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = ravenText("Назад", "Назад", "Back"),
        )
    }
    /**
     * Also empty, so it draws nothing.
     */
    val `lambda$-2076093905`: @Composable () -> Unit = {}
    /**
     * An unverified identity is passed with verified = false, so it gets the warning tint.
     */
    val unverifiedIdentityCard: @Composable LazyItemScope.() -> Unit = {
        SecurityCard(icon = Icons.Outlined.VerifiedUser, title = ravenText("Особа", "Личность", "Identity"), status = ravenText("Не перевірено", "Не проверено", "Unverified"), detail = ravenText("Перевірте контакт перед обміном чутливими даними.", "Проверьте контакт перед обменом чувствительными данными.", "Verify a contact before exchanging sensitive information."), verified = false)
    }
    /**
     * The icon's contentDescription is null because the Text beside it already names the action.
     * The 8.dp Spacer keeps the icon and the text apart inside the row.
     */
    val privacyButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PrivacyTip,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = ravenText(
                "Приватність і небажані контакти",
                "Приватность и нежелательные контакты",
                "Privacy and unwanted contacts",
            ),
        )
    }
    /**
     * Text only, with no icon, unlike privacyButtonLabel.
     */
    val deviceLinkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = ravenText(
                "Підключити свій новий телефон",
                "Подключить свой новый телефон",
                "Connect your new phone",
            ),
        )
    }
    /**
     * Same text-only shape as deviceLinkButtonLabel.
     */
    val historyTransferButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = ravenText(
                "Зашифрований перенос історії",
                "Зашифрованный перенос истории",
                "Encrypted history transfer",
            ),
        )
    }
    /**
     * The RowScope receiver means it can only run inside a row-based content slot.
     */
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = ravenText("Повторити", "Повторить", "Retry"))
    }
}
