/*
 * Draws the two history-transfer screens as stateless Compose UI. HistoryTransferUiState is read
 * only, and every user action goes out through a callback. On the old phone, the user creates an
 * encrypted archive, reveals its key, saves the file and clears the key. On the new phone, the
 * user picks a file, types or scans the key and imports. Only a few UI-only values live locally:
 * key visibility, scanner mode, the scan error, the missing-media checkbox and camera permission.
 * HistoryArchiveScreen shows a read-only view of an opened archive, and both screens share the
 * TransferPage header and lazy list.
 */
package com.taltavex.feature.securitycenter

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenIcons
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.designsystem.RavenScreenHeader

/**
 * Most controls are gated on state.available and !state.busy, so the caller decides when the
 * screen is interactive. When scanImportKey is true, the whole screen is swapped for a camera
 * scanner, and that scanner hands its result back only through onImportKeyChanged.
 */
@Composable
fun HistoryTransferScreen(
    state: HistoryTransferUiState,
    onPrepareExport: (Boolean) -> Unit,
    onSaveExport: () -> Unit,
    onPickImport: () -> Unit,
    onImportKeyChanged: (String) -> Unit,
    onImport: () -> Unit,
    onClearTransfer: () -> Unit,
    onOpenArchive: (String) -> Unit,
    onExportArchive: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The key is the remember key, so each new exportKey starts hidden again, and a revealed key
    // never carries over to the next archive.
    var showKey by remember(state.exportKey) { mutableStateOf(false) }
    // The early return further down uses this flag to choose between the scanner view and the
    // normal page.
    var scanImportKey by remember { mutableStateOf(false) }
    // This flag is set when a scanned code fails the archive-key check and cleared on a good scan
    // or a fresh scanner open. It is only read while the scanner is showing.
    var invalidImportScan by remember { mutableStateOf(false) }
    // This value is passed to onPrepareExport as its Boolean. False, the default, means every
    // attachment is required.
    var allowMissingMedia by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The permission is checked once per composition lifetime. After that, only the launcher
    // result below updates it, so a grant made outside this launcher is not picked up until the
    // composable is recreated.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // A grant flips cameraGranted and recomposes straight into the scanner. A denial leaves the
    // "Allow camera" button in place so the user can retry.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { cameraGranted = it }
    // If a call starts while the scanner is open, the scanner is closed. This matches the scan
    // button, which is disabled during a call.
    LaunchedEffect(state.callInProgress) {
        if (state.callInProgress) scanImportKey = false
    }
    // This handler is registered only while scanning, so Back closes the scanner instead of
    // leaving the screen. Otherwise Back goes to whatever handler sits outside this composable.
    BackHandler(enabled = scanImportKey) { scanImportKey = false }
    // The return at the end of this block stops the normal page from composing underneath the
    // scanner.
    if (scanImportKey) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(ravenText("Відскануйте ключ архіву зі старого телефону", "Отсканируйте ключ архива со старого телефона", "Scan the archive key from the old phone"))
            if (cameraGranted) {
                RavenDeviceCodeScanner(
                    onDecoded = { code ->
                        // Only an archive key is accepted here, not a device-linking code.
                        if (!state.callInProgress && code.startsWith("RHK1-") && code.length == 48) {
                            // The scanned key enters through the same callback as typed input, so
                            // the caller validates both the same way.
                            onImportKeyChanged(code)
                            scanImportKey = false
                            invalidImportScan = false
                        } else invalidImportScan = true
                    },
                    modifier = Modifier.fillMaxWidth().height(360.dp),
                )
            } else {
                // This launches the system permission prompt. The result arrives in the launcher
                // callback above, not here.
                Button({ cameraPermission.launch(Manifest.permission.CAMERA) }) {
                    Text(ravenText("Дозволити камеру", "Разрешить камеру", "Allow camera"))
                }
            }
            if (invalidImportScan) {
                Text(
                    ravenText(
                        "Потрібен ключ архіву, а не код підключення телефону.",
                        "Нужен ключ архива, а не код подключения телефона.",
                        "Scan the archive key, not a phone-linking code.",
                    ),
                    color = RavenColors.warning,
                )
            }
            // Cancelling only leaves scanner mode. Any key already entered stays in
            // state.importKey.
            TextButton({ scanImportKey = false }) {
                Text(ravenText("Скасувати", "Отмена", "Cancel"))
            }
        }
        return
    }
    // Item order sets the page layout: the export section, the optional key block, the import
    // section, then progress, error and notice, and finally the archive list.
    TransferPage(
        title = ravenText("ПЕРЕНОС ІСТОРІЇ", "ПЕРЕНОС ИСТОРИИ", "TRANSFER HISTORY"),
        onBack = onBack,
    ) {
        item {
            Text(
                ravenText(
                    "Одноразовий перенос зашифрованих чатів і медіа на цей телефон",
                    "Одноразовый перенос зашифрованных чатов и медиа на этот телефон",
                    "One-time encrypted replacement for new installations",
                ),
                fontWeight = FontWeight.Bold,
            )
        }

        item {
            Text(
                ravenText("На старому телефоні", "На старом телефоне", "On the old phone"),
                fontWeight = FontWeight.SemiBold,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox is locked with the export button so the option can't change while
                // an export is being prepared.
                Checkbox(
                    checked = allowMissingMedia,
                    onCheckedChange = { allowMissingMedia = it },
                    enabled = state.available && !state.busy,
                )
                Text(
                    ravenText(
                        "Дозволити архів без недоступних фото й відео",
                        "Разрешить архив без недоступных фото и видео",
                        "Allow an archive with unavailable photos and videos omitted",
                    ),
                )
            }
            Text(
                ravenText(
                    "За замовчуванням потрібні всі вкладення. Пропуски будуть явно вказані в результаті.",
                    "По умолчанию нужны все вложения. Пропуски будут явно указаны в результате.",
                    "All attachments are required by default. Any omissions are explicitly reported.",
                ),
                color = RavenColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The current checkbox value is read at click time, so the archive is built with
            // whatever is ticked at that moment.
            Button(
                onClick = { onPrepareExport(allowMissingMedia) },
                modifier = Modifier.fillMaxWidth().testTag("history-create-export"),
                enabled = state.available && !state.busy,
            ) { Text(ravenText("Створити зашифрований архів", "Создать зашифрованный архив", "Create encrypted archive")) }
        }

        // The key block exists only while the state holds an exportKey. onClearTransfer presumably
        // removes it, but that depends on the caller.
        state.exportKey?.let { key ->
            item {
                Text(
                    ravenText("Ключ від цього архіву", "Ключ от этого архива", "This archive's key"),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    ravenText(
                        "Збережіть ключ окремо від файлу. Хто має файл і цей ключ, зможе прочитати історію.",
                        "Сохраните ключ отдельно от файла. Тот, у кого есть файл и этот ключ, сможет прочитать историю.",
                        "Keep the key separate from the file. Anyone with both can read this history.",
                    ),
                    color = RavenColors.muted,
                )
                DisableSelection {
                    Text(
                        if (showKey) key else "•".repeat(48),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp).testTag("history-export-key"),
                    )
                }
                // The toggle is only local state and is disabled while busy. A new exportKey
                // resets it through the remember key on showKey.
                TextButton(
                    onClick = { showKey = !showKey },
                    modifier = Modifier.testTag("history-show-key"),
                    enabled = !state.busy,
                ) {
                    Text(
                        if (showKey) {
                            ravenText("Сховати ключ", "Скрыть ключ", "Hide key")
                        } else {
                            ravenText("Показати ключ", "Показать ключ", "Show key")
                        },
                    )
                }
                // The key is handed to RavenDeviceCode only while revealed, so it is never
                // rendered in that form while masked.
                if (showKey) RavenDeviceCode(
                    payload = key,
                    label = ravenText(
                        "Ключ зашифрованого архіву",
                        "Ключ зашифрованного архива",
                        "Encrypted archive key",
                    ),
                )
                state.exportDescription?.let {
                    Text(it, modifier = Modifier.testTag("history-export-summary"))
                }
                // Saving depends only on !busy, not on available. Once a key exists, the file can
                // still be saved.
                Button(
                    onClick = onSaveExport,
                    modifier = Modifier.fillMaxWidth().testTag("history-save-export"),
                    enabled = !state.busy,
                ) { Text(ravenText("Зберегти архів", "Сохранить архив", "Save archive")) }
                // The reminder depends only on state.exportSaved. The caller decides when that
                // flag resets.
                if (state.exportSaved) {
                    Text(
                        ravenText(
                            "Файл збережено. Переконайтеся, що ключ у вас є.",
                            "Файл сохранён. Убедитесь, что ключ у вас есть.",
                            "File saved. Make sure you have the key.",
                        ),
                    )
                }
                // This passes onClearTransfer straight through. Whether the key and file state are
                // actually wiped is decided by the caller.
                TextButton(onClick = onClearTransfer, enabled = !state.busy) {
                    Text(ravenText("Завершити і прибрати ключ", "Завершить и убрать ключ", "Finish and clear key"))
                }
            }
        }

        item {
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))
            Text(
                ravenText("На новому телефоні", "На новом телефоне", "On the new phone"),
                fontWeight = FontWeight.SemiBold,
            )
            // The label changes once a file has been picked, but the file itself is never shown
            // here, only the importFileSelected flag.
            OutlinedButton(
                onClick = onPickImport,
                modifier = Modifier.fillMaxWidth().testTag("history-pick-import"),
                enabled = state.available && !state.busy,
            ) {
                Text(
                    if (state.importFileSelected) {
                        ravenText("Обрати інший файл", "Выбрать другой файл", "Choose another file")
                    } else {
                        ravenText(
                            "Обрати зашифрований архів",
                            "Выбрать зашифрованный архив",
                            "Choose encrypted archive",
                        )
                    },
                )
            }
            if (state.importFileSelected) {
                Text(ravenText("Файл обрано", "Файл выбран", "File selected"))
            }
            // The password transformation and keyboard keep the key masked as it is typed, and
            // each edit goes straight to onImportKeyChanged with no local copy.
            OutlinedTextField(
                value = state.importKey,
                onValueChange = onImportKeyChanged,
                modifier = Modifier.fillMaxWidth().testTag("history-import-key"),
                enabled = state.available && !state.busy,
                label = { Text(ravenText("Ключ архіву", "Ключ архива", "Archive key")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // Opening the scanner clears any earlier invalid-scan warning. The button is also off
            // during a call, matching the LaunchedEffect that closes the scanner.
            TextButton(
                onClick = {
                    scanImportKey = true
                    invalidImportScan = false
                },
                modifier = Modifier.testTag("history-scan-key"),
                enabled = state.available && !state.busy && !state.callInProgress,
            ) {
                Text(ravenText("Скануйте код із заднього боку", "Скануйте код со старого телефона", "Scan key from the other phone"))
            }
            // Import needs a selected file and a non-blank key. Whitespace-only input keeps the
            // button disabled, but the key's format is not checked here.
            Button(
                onClick = onImport,
                modifier = Modifier.fillMaxWidth().testTag("history-import"),
                enabled = state.available && !state.busy && state.importFileSelected && state.importKey.isNotBlank(),
            ) { Text(ravenText("Перевірити і імпортувати", "Проверить и импортировать", "Verify and import")) }
        }

        // Busy adds one spinner item below the import section. It is not an overlay, so the
        // controls above stay visible in their disabled state.
        if (state.busy) item { CircularProgressIndicator() }
        // The error and the notice are separate items and can appear together. Each has its own
        // test tag.
        state.error?.let {
            item {
                Text(
                    it,
                    modifier = Modifier.testTag("history-error"),
                    color = RavenColors.warning,
                )
            }
        }
        state.notice?.let {
            item {
                Text(
                    it,
                    modifier = Modifier.testTag("history-notice"),
                )
            }
        }

        item {
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))
            Text(
                ravenText("ПЕРЕДАНІ АРХІВИ", "ПЕРЕДАННЫЕ АРХИВЫ", "TRANSFERRED ARCHIVES"),
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The placeholder and the items call are both emitted for an empty list. The items call
        // just adds nothing.
        if (state.archives.isEmpty()) {
            item {
                Text(
                    ravenText(
                        "Жодного активного зашифрованого архіву цієї копії немає.",
                        "Ни одного активного зашифрованного архива этой копии нет.",
                        "This installation has no active encrypted archive.",
                    ),
                    color = RavenColors.muted,
                )
            }
        }
        // Using the archive id as the key keeps rows stable across updates. LazyColumn requires
        // these keys to be unique, so duplicate ids would fail at runtime.
        items(state.archives, key = { it.id }) {
            HistoryArchiveRow(it, state, onOpenArchive, onExportArchive)
        }
    }
}

/**
 * selectedConversationId picks what the one list shows: null shows the conversations, and anything
 * else shows the messages list passed in by the caller. The caller is responsible for supplying
 * the matching messages.
 */
@Composable
fun HistoryArchiveScreen(
    description: String,
    conversations: List<HistoryConversationUi>,
    selectedConversationId: String?,
    messages: List<HistoryMessageUi>,
    onOpenConversation: (String) -> Unit,
    onOpenMedia: (String) -> Unit,
    onBack: () -> Unit,
    mediaOpenEnabled: Boolean = true,
) {
    TransferPage(
        title = ravenText("ПЕРЕНЕСЕНА ІСТОРІЯ", "ПЕРЕНЕСЁННАЯ ИСТОРИЯ", "TRANSFERRED HISTORY"),
        onBack = onBack,
    ) {
        item {
            Text(description)
            Text(
                ravenText(
                    "Лише для читання. Стан перевірки контактів підтверджується окремо на цьому телефоні.",
                    "Только для чтения. Проверка контактов подтверждается отдельно на этом телефоне.",
                    "Read only. Contact verification is established separately on this phone.",
                ),
                color = RavenColors.muted,
            )
            // mediaOpenEnabled is used twice: here to explain the lock, and again in each message
            // row to disable the open-attachment button.
            if (!mediaOpenEnabled) {
                Text(
                    ravenText(
                        "Перегляд вкладень доступний після завершення дзвінка.",
                        "Просмотр вложений доступен после завершения звонка.",
                        "Attachments can be played after the call ends.",
                    ),
                    color = RavenColors.muted,
                )
            }
        }
        // Switching views replaces the list contents, and the header item stays the same. Both
        // branches key rows by id, so ids must be unique within each list.
        if (selectedConversationId == null) {
            items(conversations, key = { it.id }) {
                HistoryConversationRow(it, onOpenConversation)
            }
        } else {
            items(messages, key = { it.id }) {
                HistoryMessageRow(it, onOpenMedia, mediaOpenEnabled)
            }
        }
    }
}

/**
 * This is the shared shell for both screens: a header with a back button above a padded
 * LazyColumn. The caller's LazyListScope builder is passed in unchanged as the list content.
 */
@Composable
private fun TransferPage(
    title: String,
    onBack: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Status-bar padding goes on the header only, because the list sits below it inside the
        // same Column.
        RavenScreenHeader(
            title = title,
            subtitle = ravenText(
                "Твоя історія залишається з тобою",
                "Твоя история остаётся с тобой",
                "Keep your history with you",
            ),
            modifier = Modifier.statusBarsPadding(),
            navigation = {
                IconButton(onBack) { Icon(RavenIcons.Back, null) }
            },
        )
        // The bottom padding of 32dp keeps the last item clear of the screen edge when scrolled to
        // the end.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(bottom = 32.dp),
            content = content,
        )
    }
}

/**
 * One transferred archive: its description with buttons to open it here or export it again.
 * Both are locked while the transfer is busy.
 */
@Composable
private fun HistoryArchiveRow(
    archive: HistoryArchiveUi,
    state: HistoryTransferUiState,
    onOpenArchive: (String) -> Unit,
    onExportArchive: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(archive.description)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The test tags include the archive id, so tests can pick a specific row.
            OutlinedButton(
                onClick = { onOpenArchive(archive.id) },
                modifier = Modifier.testTag("history-open-${archive.id}"),
                enabled = !state.busy,
            ) { Text(ravenText("Відкрити", "Открыть", "Open")) }
            TextButton(
                onClick = { onExportArchive(archive.id) },
                modifier = Modifier.testTag("history-export-${archive.id}"),
                enabled = !state.busy,
            ) { Text(ravenText("Експортувати", "Экспортировать", "Export")) }
        }
    }
}

/** A conversation of an opened archive: its name and message count; a tap opens it. */
@Composable
private fun HistoryConversationRow(
    conversation: HistoryConversationUi,
    onOpenConversation: (String) -> Unit,
) {
    TextButton(
        onClick = { onOpenConversation(conversation.id) },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text(conversation.name, fontWeight = FontWeight.SemiBold)
            Text(
                ravenText("Повідомлень: ", "Сообщений: ", "Messages: ") + conversation.messageCount,
                color = RavenColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A message of an opened archive, outgoing ones at the end. Only an attachment whose media came
 * with the archive gets an open button, and that button follows mediaOpenEnabled.
 */
@Composable
private fun HistoryMessageRow(
    message: HistoryMessageUi,
    onOpenMedia: (String) -> Unit,
    mediaOpenEnabled: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.outgoing) Alignment.End else Alignment.Start,
    ) {
        Text(message.text)
        // A message without media shows only its text and time. A message with media shows either
        // the open button or a warning that the attachment was not transferred, never both.
        if (message.media) {
            if (message.mediaAvailable) {
                TextButton(
                    onClick = { onOpenMedia(message.id) },
                    enabled = mediaOpenEnabled,
                ) { Text(ravenText("Відкрити вкладення", "Открыть вложение", "Open attachment")) }
            } else {
                Text(
                    ravenText("Вкладення не перенесено", "Вложение не перенесено", "Attachment not transferred"),
                    color = RavenColors.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The time string is shown exactly as given, with no formatting in this row.
        Text(message.time, color = RavenColors.muted, style = MaterialTheme.typography.labelSmall)
    }
}
