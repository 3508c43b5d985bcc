/*
 * Renders a two-role device-linking flow, with all data read from DeviceLinkUiState and every
 * action sent out through callbacks. When state.source is true the old phone creates and shows a
 * grant code, then scans or types the new phone's confirmation code and approves. Otherwise the
 * new phone scans or types a ticket, begins, then shows its proof code until it can complete.
 * Local view state is limited to which scanner is open, whether raw codes are revealed as text,
 * and the camera permission flag. An open scanner replaces the whole scrolling body, and scanning
 * is blocked while state.busy or state.callInProgress is set.
 */
package com.taltavex.feature.securitycenter

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.text.KeyboardOptions
import androidx.core.content.ContextCompat
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenScreenHeader
import com.taltavex.core.designsystem.ravenText

/**
 * Each on* parameter is invoked only from a button, a text field or a scanner result below, never
 * during composition.
 */
@Composable
fun DeviceLinkScreen(
    state: DeviceLinkUiState,
    onCreateSource: () -> Unit,
    onCreateFreshSource: () -> Unit,
    onRefreshSource: () -> Unit,
    onSourceConfirmationChanged: (String) -> Unit,
    onApproveSource: () -> Unit,
    onAbortSource: () -> Unit,
    onTargetTicketChanged: (String) -> Unit,
    onBeginTarget: () -> Unit,
    onResumeTarget: () -> Unit,
    onCompleteTarget: () -> Unit,
    onBack: () -> Unit,
) { val context = LocalContext.current
    // Which side is scanning ("source" or "target"); null while no scanner is shown.
    var scanner by remember { mutableStateOf<String?>(null) }
    // Keyed on the grant code, so any new or cleared code resets the plain-text reveal to hidden.
    var showGrantText by remember(state.grantCode) { mutableStateOf(false) }
    // Keyed on the proof code for the same reason: a new proof code starts out hidden again.
    var showProofText by remember(state.targetProofCode) { mutableStateOf(false) }
    // Read once on first composition and afterwards changed only by the permission launcher's
    // result.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.CAMERA
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        )
    }
    // A denial stores false, which keeps the manual-entry hint and the permission button on
    // screen.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> cameraGranted = granted }
    // Reruns on every change of the call flag and closes an open scanner when a call starts; it
    // does nothing when the call ends.
    LaunchedEffect(state.callInProgress) { if (state.callInProgress) scanner = null }
    // Back is intercepted only while a scanner is open, and it just closes the scanner; otherwise
    // system back proceeds normally.
    BackHandler(enabled = scanner != null) {
        scanner = null
    }
    Column(Modifier.fillMaxSize()) {
        // The header action closes an open scanner first and calls onBack only when none is open,
        // so leaving from the scanner view takes two presses.
        RavenScreenHeader(
            title = ravenText("НОВИЙ ТЕЛЕФОН", "НОВЫЙ ТЕЛЕФОН", "NEW PHONE"),
            subtitle = ravenText(
                "Доступ лише з твого дозволу", "Доступ только с твоего разрешения",
                "Access with your approval",
            ),
            modifier = Modifier.statusBarsPadding(),
            { IconButton(onClick = { if (scanner != null) scanner = null else onBack() }) {
            } },
        )
        if (scanner != null) {
            // Role captured in this composition; the scan callback compares against it, so any
            // value other than "source", including "target", routes to the ticket callback.
            val activeScanner = scanner
            Column(Modifier.padding(20.dp)) {
                Text(ravenText("Наведіть камеру на код другого телефону", "Наведите камеру на код второго телефона", "Point the camera at the other phone's code"))
                // A scan is accepted only when the screen is neither busy nor in a call; otherwise
                // it is ignored and the scanner stays open. Results go to the same change
                // callbacks the text fields use, so scanning and typing end in the same input.
                if (cameraGranted) RavenDeviceCodeScanner({ code ->
                    if (!state.busy && !state.callInProgress) {
                        if (activeScanner == "source") onSourceConfirmationChanged(code) else onTargetTicketChanged(code)
                        scanner = null
                    }
                }, Modifier.fillMaxWidth().height(360.dp)) else Text(ravenText("Потрібен дозвіл на камеру. Можна також ввести код вручну.", "Нужно разрешение камеры. Код также можно ввести вручную.", "Camera permission is needed. You can also enter the code manually."))
                // Shown only while permission is missing; it starts the system camera permission
                // request.
                if (!cameraGranted) Button({ cameraPermission.launch(android.Manifest.permission.CAMERA) }) { }
                // Cancels the scanner without touching either input.
                TextButton({ scanner = null }) { }
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(ravenText("Тримайте обидва телефони поруч. Підтверджуйте лише власний новий телефон.", "Держите оба телефона рядом. Подтверждайте только свой новый телефон.", "Keep both phones together. Approve only your own new phone."), color = RavenColors.muted)
                // The source flag alone picks between the old-phone and new-phone sections.
                if (state.source) {
                    Text(ravenText("Це старий телефон", "Это старый телефон", "This is the old phone"), style = MaterialTheme.typography.titleLarge)
                    // Offered only until a grant code exists; once one arrives the section below
                    // replaces it.
                    if (state.grantCode == null) Button(onCreateSource, modifier = Modifier.fillMaxWidth().testTag("device-link-create"), enabled = !state.busy && !state.callInProgress) { }
                    // Everything needed for approval lives inside this block, so it appears only
                    // while a grant code is present.
                    state.grantCode?.let { code ->
                        Text(
                            ravenText("1. На новому телефоні оберіть вхід у наявний акаунт і відскануйте цей код.", "1. На новом телефоне выберите вход в существующий аккаунт и отсканируйте этот код.", "1. Choose the existing-account option on the new phone and scan this code."),
                        )
                        RavenDeviceCode(
                            payload = code,
                            label = ravenText("Код підключення нового телефону", "Код подключения нового телефона", "New phone linking code"),
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                        TextButton(onClick = { showGrantText = !showGrantText }) { }
                        // Reveals the raw code as text but keeps it out of text selection.
                        if (showGrantText) DisableSelection { Text(code, modifier = Modifier.fillMaxWidth()) }
                        // A null value hides the line. For example, 42 shows "Code expires in 42
                        // s" in the muted colour, while 0 or any negative value shows the expired
                        // message in the warning colour.
                        state.secondsRemaining?.let { seconds ->
                            Text(
                                when {
                                    seconds > 0 -> ravenText("Код дійсний ще $seconds с", "Код действителен ещё $seconds с", "Code expires in $seconds s")
                                    else -> ravenText("Час дії коду минув", "Срок действия кода истёк", "Code expired")
                                },
                                color = if (seconds > 0) RavenColors.muted else RavenColors.warning,
                            )
                        }
                        // Status refresh is disabled only by busy, so it stays available during a
                        // call, unlike create and scan.
                        OutlinedButton(onRefreshSource, modifier = Modifier.fillMaxWidth().testTag("device-link-status"), enabled = !state.busy) { }
                        state.sourceStatus?.let { Text(it) }
                        Text(ravenText("2. Коли новий телефон покаже свій код підтвердження, відскануйте його тут.", "2. Когда новый телефон покажет свой код подтверждения, отсканируйте его здесь.", "2. When the new phone shows its confirmation code, scan it here."))
                        OutlinedButton({ scanner = "source" }, Modifier.fillMaxWidth(), enabled = !state.busy && !state.callInProgress) { }
                        // The field stays editable during a call, so typing the code is the way to
                        // proceed while scanning is blocked.
                        OutlinedTextField(state.sourceConfirmationInput, onSourceConfirmationChanged, Modifier.fillMaxWidth().testTag("device-link-confirmation"), enabled = !state.busy, label = { })
                        // The match itself is decided in the state; this only reports it.
                        if (state.sourceConfirmationMatches) Text(ravenText("Коди збігаються", "Коды совпадают", "Codes match"))
                        // Approval needs all three conditions together: not busy, canApprove, and
                        // a matching confirmation.
                        Button(onApproveSource, Modifier.fillMaxWidth().testTag("device-link-approve"), enabled = !state.busy && state.canApprove && state.sourceConfirmationMatches) { }
                        if (state.canAbort) TextButton(onAbortSource, modifier = Modifier.testTag("device-link-abort"), enabled = !state.busy) { }
                    }
                    // Sits outside the grant-code block, so canCreateFresh alone decides whether
                    // it appears, with or without a current code.
                    if (state.canCreateFresh) TextButton(onCreateFreshSource, modifier = Modifier.testTag("device-link-fresh"), enabled = !state.busy && !state.callInProgress) { }
                } else {
                    Text(ravenText("Це новий телефон", "Это новый телефон", "This is the new phone"), style = MaterialTheme.typography.titleLarge)
                    // targetPending switches between ticket entry and waiting for the old phone's
                    // approval.
                    if (!state.targetPending) {
                        OutlinedButton({ scanner = "target" }, Modifier.fillMaxWidth(), enabled = !state.busy && !state.callInProgress) { }
                        // The ticket is masked both on screen and through the password keyboard
                        // type.
                        OutlinedTextField(state.targetTicket, onTargetTicketChanged, Modifier.fillMaxWidth().testTag("device-link-ticket"), enabled = !state.busy, label = { }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                        // Begin needs a ticket that is not blank, so whitespace alone keeps it
                        // disabled; a call does not block it.
                        Button(onBeginTarget, Modifier.fillMaxWidth().testTag("device-link-begin"), enabled = !state.busy && state.targetTicket.isNotBlank()) { }
                    } else {
                        // Same countdown rule as the source side, but expiry here reports that the
                        // saved verification is kept.
                        state.secondsRemaining?.let { seconds ->
                            Text(
                                when {
                                    seconds > 0 -> ravenText("На підтвердження залишилось $seconds с", "На подтверждение осталось $seconds с", "Approve within $seconds s")
                                    else -> ravenText("Час дії коду минув. Збережену перевірку залишено.", "Срок действия кода истёк. Сохранённая проверка оставлена.", "The code expired. Your saved verification is retained.")
                                },
                                color = if (seconds > 0) RavenColors.muted else RavenColors.warning,
                            )
                        }
                        // This proof code is what the old phone scans into its confirmation input.
                        state.targetProofCode?.let { code ->
                            Text(ravenText("Покажіть цей код старому телефону та підтвердьте підключення там.", "Покажите этот код старому телефону и подтвердите подключение там.", "Show this code to the old phone and approve the link there."))
                            RavenDeviceCode(code, ravenText("Підтвердження нового телефону", "Подтверждение нового телефона", "New phone confirmation"), Modifier.align(Alignment.CenterHorizontally))
                            TextButton(onClick = { showProofText = !showProofText }) { }
                            if (showProofText) DisableSelection { Text(code, modifier = Modifier.fillMaxWidth()) }
                        }
                        state.targetProofDescription?.let { Text(it, color = RavenColors.muted) }
                        // Resume is gated only by busy, so it stays usable during a call and after
                        // expiry.
                        OutlinedButton(onResumeTarget, Modifier.fillMaxWidth().testTag("device-link-resume"), enabled = !state.busy) { }
                        // Completion waits for canComplete from the state.
                        Button(onCompleteTarget, Modifier.fillMaxWidth().testTag("device-link-complete"), enabled = !state.busy && state.canComplete) { }
                    }
                }
                // One progress bar is shared by both roles and sits under whichever section is
                // shown.
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Explains why the scan buttons are disabled during a call; typed entry stays
                // open.
                if (state.callInProgress) Text(
                    ravenText(
                        "Сканування доступне після завершення дзвінка.",
                        "Сканирование доступно после завершения звонка.",
                        "Scanning is available after the call ends.",
                    ),
                    color = RavenColors.muted,
                )
                // Error and notice are independent, so both can show at once; the test tags let UI
                // tests find each line.
                state.error?.let { Text(it, modifier = Modifier.testTag("device-link-error"), color = RavenColors.warning) }
                state.notice?.let { Text(it, modifier = Modifier.testTag("device-link-notice")) }
                Text(ravenText("Після підключення перенесіть зашифрований архів історії через центр безпеки.", "После подключения перенесите зашифрованный архив истории через центр безопасности.", "After linking, transfer your encrypted history archive from the security center."), color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
