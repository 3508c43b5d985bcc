/*
 * Runs the Compose screen for moving chat history. It prepares encrypted export archives under
 * freshly generated keys, saves them through the system document picker, imports a picked file
 * with a typed key, lists archives stored on the phone, and shows one archive's conversations,
 * messages and media. All work goes through RavenRuntime suspend calls launched on the
 * composable's coroutine scope. Each result is written back only while current() reports that the
 * same runtime is still the ready one with history transfer available. One busy flag serialises
 * the actions, and two picker owners hold the pending export or import request between launching a
 * picker and receiving its result.
 */
package com.taltavex.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.messaging.ChatMessageDirection
import com.taltavex.core.messaging.HistoryTransferArchive
import com.taltavex.core.messaging.HistoryTransferArchiveSummary
import com.taltavex.core.messaging.HistoryTransferException
import com.taltavex.core.messaging.HistoryTransferKey
import com.taltavex.core.messaging.HistoryTransferMediaAvailability
import com.taltavex.core.messaging.SecureAttachment
import com.taltavex.core.messaging.secureMessagePreview
import com.taltavex.feature.chat.HistoryTransferMediaViewer
import com.taltavex.feature.securitycenter.HistoryArchiveUi
import com.taltavex.feature.securitycenter.HistoryConversationUi
import com.taltavex.feature.securitycenter.HistoryMessageUi
import com.taltavex.feature.securitycenter.HistoryArchiveScreen
import com.taltavex.feature.securitycenter.HistoryTransferScreen
import com.taltavex.feature.securitycenter.HistoryTransferUiState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Nearly all state is remembered with runtime as a key, so a different runtime starts from empty
 * state. The DisposableEffect's onDispose closes the prepared export and clears the staged import,
 * typed key and opened archive.
 */
@Composable
fun RavenHistoryTransferRoute(
    runtime: RavenRuntime,
    language: RavenLanguage,
    callInProgress: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application context is not a RavenApplication; the
    // route needs it to read runtimeState.
    val application = context.applicationContext as RavenApplication
    val coroutineScope = rememberCoroutineScope()
    // This is a remembered lambda rather than a value, so each call rereads runtimeState.
    // Coroutines that finish after the runtime was replaced or left the Ready state see false and
    // drop their results instead of writing into state. The check uses reference equality (===),
    // so an equal but different runtime instance counts as stale.
    val current = remember(application, runtime) {
        {
            (application.runtimeState.value as? RavenRuntimeState.Ready)?.runtime === runtime &&
                runtime.historyTransferAvailable
        }
    }
    // This flag gates every action below: each handler returns early while it is true. It is
    // cleared in finally blocks or picker callbacks, guarded by current().
    var busy by remember(runtime) { mutableStateOf(false) }
    var error by remember(runtime) { mutableStateOf<String?>(null) }
    var notice by remember(runtime) { mutableStateOf<String?>(null) }
    // Holds the encrypted bytes and key text of the latest export. It is closed before being
    // replaced, discarded or disposed, so no earlier PreparedHistory is left open behind it.
    var prepared by remember(runtime) { mutableStateOf<PreparedHistory?>(null) }
    var savedToDevice by remember(runtime) { mutableStateOf(false) }
    // Set by the open-document callback; non-null enables import. It is cleared after a successful
    // import or on dispose.
    var stagedImportUri by remember(runtime) { mutableStateOf<Uri?>(null) }
    // Typed key text. The key-change handler caps it at 100 characters, and it is reset to empty
    // after a successful import or on dispose.
    var importKey by remember(runtime) { mutableStateOf("") }
    var archives by remember(runtime) {
        mutableStateOf<List<HistoryTransferArchiveSummary>>(emptyList())
    }
    // While this is non-null the route draws the archive browser instead of the transfer screen;
    // the two ids below pick the conversation shown and the attachment in the viewer.
    var openedArchive by remember(runtime) { mutableStateOf<HistoryTransferArchive?>(null) }
    var openedConversationId by remember(runtime) { mutableStateOf<String?>(null) }
    var openedMediaFileId by remember(runtime) { mutableStateOf<String?>(null) }

    // checkNotNull throws IllegalStateException when the composition provides no registry owner.
    val registry = checkNotNull(LocalActivityResultRegistryOwner.current).activityResultRegistry
    // Holds the ExportDocumentRequest from launching the create-document picker until its result
    // arrives. It is built with a lambda that closes a request and with the current check.
    val exportRequestOwner = remember(runtime, registry) {
        HistoryDocumentPickerOwner<ExportDocumentRequest>(
            { request -> request.close() },
            current,
        )
    }
    val importRequestOwner = remember(runtime, registry) {
        // For import the captured value is a bare Any marker: only its presence matters, showing
        // that this route launched the open-document picker.
        HistoryDocumentPickerOwner<Any>(current = current)
    }
    // A random suffix gives each runtime and registry pair distinct registry keys for the two
    // launchers registered below.
    val registrationKey = remember(runtime, registry) { UUID.randomUUID().toString() }
    // Stays null until the effect registers a launcher and again after dispose; handlers that find
    // it null return without acting.
    var createDocument by remember(runtime, registry) {
        mutableStateOf<ActivityResultLauncher<String>?>(null)
    }
    var openDocument by remember(runtime, registry) {
        mutableStateOf<ActivityResultLauncher<Array<String>>?>(null)
    }
    // The picker callback is registered once per effect, so it reads language through this updated
    // state and words its notice and errors in the language in force when the save finishes.
    val latestLanguage by rememberUpdatedState(language)
    DisposableEffect(runtime, registry, registrationKey) {
        // The picker proposes a file with this MIME type; the archive content is opaque encrypted
        // bytes.
        val createContract = ActivityResultContracts.CreateDocument("application/octet-stream")
        val createLauncher = registry.register(
            "raven-history-export-$registrationKey",
            createContract,
        ) { uri ->
            val request = exportRequestOwner.consume() ?: return@register
            // A null uri means the picker was cancelled, so the copied bytes are closed and the
            // screen is unlocked.
            if (uri == null) {
                request.close()
                busy = false
                return@register
            }
            // UNDISPATCHED runs the coroutine at once inside the callback until its first
            // suspension, the switch to Dispatchers.IO, where the stream is opened and written.
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    withContext(Dispatchers.IO) {
                        // openOutputStream can return null. checkNotNull turns that into an
                        // IllegalStateException, which carries no transfer code and so shows the
                        // generic failure text.
                        val output = checkNotNull(context.contentResolver.openOutputStream(uri))
                        output.use { stream -> stream.write(request.bytes) }
                    }
                    // The saved flag and notice are set only while the route is current; the bytes
                    // were written either way.
                    if (current()) {
                        savedToDevice = true
                        notice = if (latestLanguage == RavenLanguage.ENGLISH) {
                            "The encrypted archive was saved on this device. Keep the key below separate from it."
                        } else {
                            "Зашифрований архів збережено на цьому телефоні. Тримайте нижче показаний ключ окремо."
                        }
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so the coroutine ends as cancelled rather than
                    // being reported as a transfer failure; the finally block still closes the
                    // request.
                    throw cancelled
                } catch (failure: Exception) {
                    if (current()) error = historyFailureMessage(failure, latestLanguage)
                } finally {
                    // The request owns its own copy of the payload, closed here after success,
                    // failure or cancellation. busy is reset only while current, because a
                    // replaced runtime has fresh state of its own.
                    request.close()
                    if (current()) busy = false
                }
            }
        }
        val openLauncher = registry.register(
            "raven-history-import-$registrationKey",
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (importRequestOwner.consume() == null) return@register
            stagedImportUri = uri
            busy = false
            error = null
        }
        createDocument = createLauncher
        openDocument = openLauncher
        // Runs when runtime or registry changes or the route leaves composition. Pending requests
        // are consumed and export bytes closed, both launchers are unregistered, and the prepared
        // key, staged file, typed key and opened archive are dropped so nothing carries over.
        onDispose {
            exportRequestOwner.consume()?.close()
            importRequestOwner.consume()
            createLauncher.unregister()
            openLauncher.unregister()
            createDocument = null
            openDocument = null
            prepared?.close()
            prepared = null
            stagedImportUri = null
            importKey = ""
            openedArchive = null
            openedMediaFileId = null
        }
    }
    // Loads the stored archive list once for each runtime; on failure the list stays empty and the
    // error text is shown.
    LaunchedEffect(runtime) {
        try {
            val loaded = runtime.historyArchives()
            if (current()) archives = loaded
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (current()) error = historyFailureMessage(failure, language)
        }
    }
    // Starting a call closes the media viewer; onOpenMedia and the viewer block below also check
    // callInProgress, so none can open it during a call.
    LaunchedEffect(callInProgress) {
        if (callInProgress) openedMediaFileId = null
    }
    openedArchive?.let { archive ->
        val selectedConversationId = openedConversationId
        // Filtering is remembered per archive and selected conversation, so recomposition does not
        // rescan every message.
        val selectedMessages = remember(archive, selectedConversationId) {
            archive.messages.filter { message ->
                message.conversationId == openedConversationId
            }
        }
        HistoryArchiveScreen(
            description = historySummary(
                archive.createdAtEpochMillis,
                archive.conversations.size,
                archive.messages.size,
                archive.missingMediaFileIds.size,
                language,
            ),
            conversations = archive.conversations.map { conversation ->
                HistoryConversationUi(
                    id = conversation.id,
                    name = conversation.peerDisplayName,
                    messageCount = archive.messages.count { message ->
                        message.conversationId == conversation.id
                    },
                )
            },
            selectedConversationId = openedConversationId,
            messages = selectedMessages.map { message ->
                val attachment = SecureAttachment.parse(message.text)
                // A message counts as media when its text parses as a SecureAttachment. It is
                // openable only if the archive has a media entry with the same fileId marked
                // INCLUDED; any other availability shows as unavailable.
                HistoryMessageUi(
                    id = message.id,
                    text = secureMessagePreview(message.text),
                    time = historyDate(message.createdAtEpochMillis),
                    outgoing = message.direction == ChatMessageDirection.OUTGOING,
                    media = attachment != null,
                    mediaAvailable = attachment != null && archive.media.any { media ->
                        media.fileId == attachment.fileId &&
                            media.availability == HistoryTransferMediaAvailability.INCLUDED
                    },
                )
            },
            onOpenConversation = { conversation ->
                if (current()) openedConversationId = conversation
            },
            onOpenMedia = { messageId ->
                if (current() && !callInProgress) {
                    // The file id is parsed again from the message's own text. An unknown message
                    // id or non-attachment text sets null, which closes any open viewer.
                    openedMediaFileId = selectedMessages
                        .firstOrNull { it.id == messageId }
                        ?.let { SecureAttachment.parse(it.text)?.fileId }
                }
            },
            onBack = {
                if (openedConversationId != null) openedConversationId = null
                else {
                    // Back first leaves the conversation, then closes the archive. Closing it also
                    // clears the media selection, so the next archive does not open with a
                    // leftover viewer.
                    openedArchive = null
                    openedMediaFileId = null
                }
            },
            mediaOpenEnabled = !callInProgress,
        )
        // The viewer is drawn above the browser only while no call is running.
        openedMediaFileId?.let { fileId ->
            if (!callInProgress) {
                HistoryTransferMediaViewer(
                    archive = archive,
                    fileId = fileId,
                    onClose = { openedMediaFileId = null },
                )
            }
        }
        // The early return keeps the transfer screen from also being composed while an archive is
        // open.
        return
    }
    // The handlers are passed by position, so their order here must match the screen's parameters:
    // prepare, save, pick file, key change, import, discard, open saved, export saved, back.
    HistoryTransferScreen(
        HistoryTransferUiState(
            available = current(),
            busy = busy,
            error = error,
            notice = notice,
            exportKey = prepared?.keyText,
            exportDescription = prepared?.summary?.let { preparedSummary ->
                historySummary(
                    preparedSummary.createdAtEpochMillis,
                    preparedSummary.conversationCount,
                    preparedSummary.messageCount,
                    preparedSummary.missingMediaFileIds.size,
                    language,
                    preparedSummary.excludedEphemeralMessageCount,
                )
            },
            exportSaved = savedToDevice,
            importFileSelected = stagedImportUri != null,
            importKey = importKey,
            callInProgress = callInProgress,
            archives = archives.map { summary ->
                HistoryArchiveUi(
                    id = summary.archiveId,
                    description = historySummary(
                        summary.createdAtEpochMillis,
                        summary.conversationCount,
                        summary.messageCount,
                        summary.missingMediaFileIds.size,
                        language,
                    ),
                )
            },
        ),
        // Prepares a new export, optionally allowing missing attachments.
        { allowMissing: Boolean ->
            if (!busy && current()) {
                // State is reset before the launch. The previous prepared export is closed here,
                // so its bytes and key text are released before the new one is made.
                busy = true
                error = null
                notice = null
                savedToDevice = false
                prepared?.close()
                prepared = null
                coroutineScope.launch {
                    try {
                        val result = runtime.prepareHistoryExport(allowMissing)
                        // A result that arrives after the runtime went stale is closed at once
                        // instead of being kept with no owner.
                        if (current()) prepared = result else result.close()
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        if (current()) error = historyFailureMessage(failure, language)
                    } finally {
                        if (current()) busy = false
                    }
                }
            }
        },
        // Saves the prepared archive through the document picker.
        {
            // Saving needs a prepared export and a registered launcher. The request gets a copy of
            // the bytes, so discarding or replacing prepared while the picker is open does not
            // close the data still to be written.
            val payload = prepared ?: return@HistoryTransferScreen
            val launcher = createDocument ?: return@HistoryTransferScreen
            if (busy || !current()) {
                return@HistoryTransferScreen
            }
            val request = ExportDocumentRequest(payload.bytes.copyOf())
            // When capture returns false the owner does not hold the request, so the copy is
            // closed here.
            if (!exportRequestOwner.capture(request)) {
                request.close()
                return@HistoryTransferScreen
            }
            busy = true
            error = null
            try {
                // The suggested name uses the first eight characters of the archive id; take
                // returns a shorter id whole.
                launcher.launch("RAVEN-history-${payload.summary.archiveId.take(8)}.rvn")
            } catch (failure: Exception) {
                // If the picker cannot launch, the pending request is taken back from the owner
                // and closed.
                exportRequestOwner.consume()?.close()
                busy = false
                error = historyFailureMessage(failure, language)
            }
        },
        // Picks an archive file to import.
        {
            val launcher = openDocument ?: return@HistoryTransferScreen
            // capture is checked last, so a marker is stored only after the other checks pass.
            if (busy || !current() || !importRequestOwner.capture(Any())) return@HistoryTransferScreen
            busy = true
            error = null
            try {
                launcher.launch(arrayOf("application/octet-stream", "application/*"))
            } catch (failure: Exception) {
                importRequestOwner.consume()
                busy = false
                error = historyFailureMessage(failure, language)
            }
        },
        { key: String ->
            if (!busy) importKey = key.take(100)
        },
        // Imports the picked archive with the entered key.
        {
            // Import needs a staged file; the guard below also keeps it from overlapping another
            // action or running for a stale runtime.
            val uri = stagedImportUri ?: return@HistoryTransferScreen
            if (busy || !current()) {
                return@HistoryTransferScreen
            }
            // The key is decoded before busy is set, so a malformed key only shows an error and
            // leaves the file and typed text in place.
            val key = try {
                HistoryTransferKeyText.decode(importKey)
            } catch (failure: Exception) {
                error = historyFailureMessage(failure, language)
                return@HistoryTransferScreen
            }
            busy = true
            error = null
            notice = null
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    // use closes the decoded key once the import returns or throws; the list is
                    // then reloaded so the imported archive appears.
                    key.use { runtime.importHistoryArchive(context, uri, it) }
                    val loaded = runtime.historyArchives()
                    if (current()) {
                        archives = loaded
                        // Key text and file selection are cleared only after success; on failure
                        // both stay so the user can correct the key and retry.
                        importKey = ""
                        stagedImportUri = null
                        notice = if (language == RavenLanguage.UKRAINIAN) {
                            "Архів імпортовано."
                        } else {
                            "The archive was imported."
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    if (current()) error = historyFailureMessage(failure, language)
                } finally {
                    if (current()) busy = false
                }
            }
        },
        // Discards the prepared export.
        {
            // Discarding is refused while busy, so a prepared export is not closed mid-operation
            // by this handler.
            if (!busy) {
                prepared?.close()
                prepared = null
                savedToDevice = false
            }
        },
        // Opens a saved archive.
        { id: String ->
            if (!busy && current()) {
                busy = true
                error = null
                coroutineScope.launch {
                    try {
                        val archive = runtime.loadSavedHistoryArchive(id)
                        if (current()) {
                            // Clearing the conversation first makes the newly opened archive start
                            // at its conversation list.
                            openedConversationId = null
                            openedArchive = archive
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        if (current()) error = historyFailureMessage(failure, language)
                    } finally {
                        if (current()) busy = false
                    }
                }
            }
        },
        // Prepares an export of a saved archive.
        { id: String ->
            if (!busy && current()) {
                // Mirrors the live export handler: the old prepared export is closed first and a
                // stale result is closed on arrival.
                busy = true
                error = null
                notice = null
                savedToDevice = false
                prepared?.close()
                prepared = null
                coroutineScope.launch {
                    try {
                        val result = runtime.prepareSavedHistoryExport(id)
                        if (current()) prepared = result else result.close()
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        if (current()) error = historyFailureMessage(failure, language)
                    } finally {
                        if (current()) busy = false
                    }
                }
            }
        },
        onBack,
    )
}

/**
 * Formats in the device's default zone as year-month-day and 24-hour time; for example 0 becomes
 * 1970-01-01 00:00 in UTC. Any exception yields an empty string, so one bad timestamp cannot break
 * the list.
 */
private fun historyDate(timestampEpochMillis: Long): String =
    try {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(timestampEpochMillis))
    } catch (_: Exception) {
        ""
    }

/**
 * Builds one line joined by middle dots. English with 2 conversations, 15 messages and 0 missing
 * gives the date, then " · Conversations: 2 · Messages: 15 · Missing attachments: 0". The excluded
 * count is appended only when above zero; in this route only the prepared-export description
 * passes it.
 */
internal fun historySummary(
    createdAtEpochMillis: Long,
    conversations: Int,
    messages: Int,
    missingMedia: Int,
    language: RavenLanguage,
    excludedDisappearingMessages: Int = 0,
): String =
    buildString {
        append(historyDate(createdAtEpochMillis))
        if (language == RavenLanguage.UKRAINIAN) {
            append(" · Розмов: ")
            append(conversations)
            append(" · Повідомлень: ")
            append(messages)
            append(" · Відсутніх вкладень: ")
            append(missingMedia)
        } else {
            append(" · Conversations: ")
            append(conversations)
            append(" · Messages: ")
            append(messages)
            append(" · Missing attachments: ")
            append(missingMedia)
        }
        if (excludedDisappearingMessages > 0) {
            if (language == RavenLanguage.UKRAINIAN) {
                append(" · Зникаючих повідомлень виключено: ")
                append(excludedDisappearingMessages)
            } else {
                append(" · Disappearing messages excluded: ")
                append(excludedDisappearingMessages)
            }
        }
    }

/**
 * Only a HistoryTransferException carries a code. Any other exception, and any unknown code, maps
 * to the generic retry text, and several codes share one text, such as the three limit codes.
 */
internal fun historyFailureMessage(failure: Exception, language: RavenLanguage): String {
    val code = (failure as? HistoryTransferException)?.code
    val message = when (code) {
        "TRANSFER_SIZE_LIMIT", "TRANSFER_CONVERSATION_LIMIT", "TRANSFER_MESSAGE_LIMIT" -> Pair(
            "Історія перевищує межі цього архіву: 16 МБ, 1000 розмов або 10 000 повідомлень. Історію не обрізано.",
            "The history exceeds this archive's limits: 16 MB, 1,000 conversations or 10,000 messages. Nothing was silently truncated.",
        )
        "TRANSFER_ARCHIVE_LIMIT" -> Pair(
            "На телефоні вже збережено максимальну кількість архівів.",
            "This phone already stores the maximum number of archives.",
        )
        "TRANSFER_MEDIA_UNAVAILABLE" -> Pair(
            "Деяких вкладень немає на цьому телефоні. Спочатку відкрийте їх у чатах або явно дозволіть архів без них.",
            "Some attachments are unavailable on this phone. Open them in their chats first, or explicitly allow an archive without them.",
        )
        "TRANSFER_ARCHIVE_CONFLICT" -> Pair(
            "Архів із цим ідентифікатором уже є, але вміст відрізняється. Імпорт зупинено.",
            "An archive with this identifier already exists with different contents. Import was stopped.",
        )
        "TRANSFER_PROFILE_MISMATCH", "TRANSFER_SESSION_CHANGED" -> Pair(
            "Цей архів належить іншому акаунту або серверу. Спочатку підключіть правильний акаунт.",
            "This archive belongs to another account or server. Connect the correct account first.",
        )
        "TRANSFER_KEY_INVALID", "TRANSFER_AUTHENTICATION_FAILED" -> Pair(
            "Не вдалося відкрити архів. Перевірте ключ; файл також міг бути пошкоджений.",
            "Could not open the archive. Check the key; the file may also be damaged.",
        )
        "TRANSFER_ACCOUNT_MISMATCH" -> Pair(
            "Цей архів належить іншому акаунту або серверу. Спочатку підключіть правильний акаунт.",
            "This archive belongs to another account or server. Connect the correct account first.",
        )
        "TRANSFER_CALL_IN_PROGRESS" -> Pair(
            "Завершіть дзвінок перед створенням архіву.",
            "End the call before creating an archive.",
        )
        else -> Pair(
            "Не вдалося завершити перенос. Перевірте файл, вільне місце й доступ до сховища та повторіть.",
            "Transfer could not finish. Check the file, free storage and document access, then retry.",
        )
    }
    // Each pair holds Ukrainian first and English second; every language other than UKRAINIAN gets
    // the English text.
    return if (language == RavenLanguage.UKRAINIAN) message.first else message.second
}

/**
 * Exports this device's history under a fresh key; the key is closed when the block ends and only
 * its encoded text is kept with the encrypted archive.
 */
private suspend fun RavenRuntime.prepareHistoryExport(allowMissing: Boolean): PreparedHistory =
    HistoryTransferKey.random().use { key ->
        val keyText = HistoryTransferKeyText.encode(key)
        // If exportHistory throws, no PreparedHistory is built and the encoded key text is dropped
        // with the exception.
        val exported = exportHistory(key, allowMissing)
        PreparedHistory(exported.encryptedBytes, keyText, exported.summary)
    }

/** Re-exports a saved archive under a fresh key, as prepareHistoryExport does for live history. */
private suspend fun RavenRuntime.prepareSavedHistoryExport(id: String): PreparedHistory =
    HistoryTransferKey.random().use { key ->
        val keyText = HistoryTransferKeyText.encode(key)
        // Same steps as the live export, but the source is the stored archive with this id and
        // there is no missing-attachment option.
        val exported = exportHistoryArchive(id, key)
        PreparedHistory(exported.encryptedBytes, keyText, exported.summary)
    }

/**
 * The document is opened inside the read; a null stream from the resolver becomes an IOException,
 * shown as the generic failure message.
 */
private suspend fun RavenRuntime.importHistoryArchive(context: Context, uri: Uri, key: HistoryTransferKey) {
    importHistoryDocument(
        { context.contentResolver.openInputStream(uri) ?: throw IOException("Document unavailable") },
        key,
    )
}

/**
 * The suspend read of one stored archive by id; its exceptions reach the open-archive handler,
 * which shows them as error text.
 */
private suspend fun RavenRuntime.loadSavedHistoryArchive(id: String): HistoryTransferArchive = readHistoryArchive(id)
