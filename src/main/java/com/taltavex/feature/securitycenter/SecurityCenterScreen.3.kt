package com.taltavex.feature.securitycenter

import android.content.ActivityNotFoundException
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import com.taltavex.core.designsystem.RavenScreenHeader
import com.taltavex.core.designsystem.ravenText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Opens the link; when it can't be opened, shows the "link unavailable" snackbar instead.
private fun openDeveloperLink(
    uriHandler: UriHandler,
    scope: CoroutineScope,
    linkSnackbar: SnackbarHostState,
    linkUnavailable: String,
    uri: String,
) {
    // Only these three exception types are caught; any other failure from openUri reaches the
    // caller.
    try {
        uriHandler.openUri(uri)
    } catch (_: ActivityNotFoundException) {
        // showSnackbar suspends until the snackbar is dismissed, so it runs in a launched
        // coroutine and the caller returns at once.
        scope.launch { linkSnackbar.showSnackbar(linkUnavailable) }
    } catch (_: IllegalArgumentException) {
        scope.launch { linkSnackbar.showSnackbar(linkUnavailable) }
    } catch (_: SecurityException) {
        scope.launch { linkSnackbar.showSnackbar(linkUnavailable) }
    }
}

@Composable
private fun SecurityCenterSnackbar(linkSnackbar: SnackbarHostState) {
    // Messages passed to linkSnackbar are shown only while this host is composed.
    SnackbarHost(linkSnackbar)
}

@Composable
private fun SecurityCenterHeader(onBack: () -> Unit) {
    // Each ravenText call gives Ukrainian, Russian, then English text; keep that order.
    RavenScreenHeader(
        title = ravenText("ЦЕНТР БЕЗПЕКИ", "ЦЕНТР БЕЗОПАСНОСТИ", "SECURITY CENTER"),
        subtitle = ravenText("Пристрої, приватність і доступ", "Устройства, приватность и доступ", "Devices, privacy and access"),
        modifier = Modifier.statusBarsPadding(),
        actions = {
            IconButton(onClick = onBack) {
                Icon(RavenIcons.ArrowBack, contentDescription = ravenText("Назад", "Назад", "Back"), tint = MaterialTheme.colorScheme.primary)
            }
        },
    )
}
