/*
 * Renders one conversation as a Compose screen. Messages come from a repository snapshot flow, and
 * the draft text, pending send and reply reference come from flows in the draft store. Local state
 * holders are shared between the pieces: notice and noticeCritical are written by the send,
 * reaction, retry and draft-refusal paths and shown above the composer. searchTarget is written by
 * the search dialog and by reply quotes, and a list effect consumes it. actionsFor is set by
 * tapping a row and read by the actions sheet. The bottom dock is wrapped in the secure media and
 * voice composers only when an attachment service is given. Each row is drawn by ChatMessageRow,
 * and messageStatusLabel turns an outgoing message's status into text.
 */
package com.taltavex.feature.chat

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenIcons
import com.taltavex.core.designsystem.RavenScreenHeader
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.ChatDraftStore
import com.taltavex.core.messaging.ChatDraftUpdate
import com.taltavex.core.messaging.ChatMessageDirection
import com.taltavex.core.messaging.ChatMessageStatus
import com.taltavex.core.messaging.ChatMessageType
import com.taltavex.core.messaging.ChatReplyPreview
import com.taltavex.core.messaging.ChatReplyReference
import com.taltavex.core.messaging.ConversationKind
import com.taltavex.core.messaging.DurableOutgoingTextSender
import com.taltavex.core.messaging.LocalChatMessage
import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.MessageRetentionSelection
import com.taltavex.core.messaging.OutgoingMessageResult
import com.taltavex.core.messaging.PeerPresence
import com.taltavex.core.messaging.EphemeralMediaAccess
import com.taltavex.core.messaging.SecureAttachment
import com.taltavex.core.messaging.SecureAttachmentService
import com.taltavex.core.messaging.chatReplyPreview
import com.taltavex.core.messaging.secureMessagePreview
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * One conversation: its message window from the repository, the composer over the draft store,
 * and the message actions (reply, react, retry), search, load older, show latest and mark read.
 * Text is sent through chatRouteSendAttempt: committed to the drafts' protected record first, then
 * delivered.
 */
@Composable
fun ChatScreen(
    conversationId: String,
    repository: LocalChatRepository,
    drafts: ChatDraftStore,
    outgoingTextSender: DurableOutgoingTextSender,
    transportReady: Boolean,
    onReaction: suspend (String, String, String?) -> Unit,
    onRetry: suspend (String) -> OutgoingMessageResult?,
    onBack: () -> Unit,
    onPeerSecurity: () -> Unit = {},
    attachments: SecureAttachmentService? = null,
    callInProgress: Boolean = false,
    presence: Map<String, PeerPresence> = emptyMap(),
    ephemeralMedia: EphemeralMediaAccess? = null,
    groupControls: @Composable () -> Unit = {},
    callsEnabled: Boolean = false,
    onVoiceCall: (String) -> Unit = {},
    onVideoCall: (String) -> Unit = {},
) {
    // Coroutines started from click handlers run in this scope, which Compose cancels when
    // ChatScreen leaves the composition, so an unfinished send, reaction or load stops with the
    // screen.
    val scope = rememberCoroutineScope()
    // The flow is remembered per repository and conversation, so switching conversations observes
    // a new flow. collectAsStateWithLifecycle only collects while the lifecycle is at least
    // STARTED.
    val snapshot by remember(repository, conversationId) { repository.observeConversation(conversationId) }
        .collectAsStateWithLifecycle()
    // The text field shows what the store holds: each keystroke goes through drafts.update and
    // comes back through this flow, so a refused update leaves the old text in place.
    val text by remember(drafts, conversationId) { drafts.observe(conversationId) }.collectAsStateWithLifecycle()
    // True while the store reports a submission for this conversation. It is handed to the dock
    // and to the reply preview.
    val sendPending by remember(drafts, conversationId) { drafts.submitting(conversationId) }.collectAsStateWithLifecycle()
    val reply by remember(drafts, conversationId) { drafts.observeReply(conversationId) }.collectAsStateWithLifecycle()
    // A fresh ChatReadActions is made for each repository and conversation. Its state lists the
    // read actions running and any failures, which gate the load-older and show-latest buttons and
    // the error row.
    val readActions = remember(repository, conversationId) { ChatReadActions() }
    val readState by readActions.state.collectAsStateWithLifecycle()
    // Keyed on conversationId, so a notice from one conversation is dropped when another opens.
    val notice = remember(conversationId) { mutableStateOf<String?>(null) }
    val noticeCritical = remember(conversationId) { mutableStateOf(false) }
    val searchVisible = remember(conversationId) { mutableStateOf(false) }
    // The id of the message to scroll to; empty when there is none.
    val searchTarget = remember(conversationId) { mutableStateOf("") }
    // The id of the message whose actions sheet is open.
    val actionsFor = remember(conversationId) { mutableStateOf<String?>(null) }
    // Reset for each conversation. The same holder is passed to the mark-read, load-older and
    // show-latest helpers, so they all see one shared value.
    val latestWindowReadConfirmed = remember(conversationId) { mutableStateOf(false) }
    val attachmentMenu = remember(conversationId) { mutableStateOf(false) }
    val privacySheet = remember(conversationId) { mutableStateOf(false) }
    // The disappearing and one-view choice for the next messages of this conversation.
    val ephemeral = remember(conversationId) { mutableStateOf(EphemeralComposerSelection()) }
    // Wrapping the cover flag in rememberUpdatedState lets the read helpers read its current value
    // through the holder. covered.value is also a key of the mark-read effect.
    val covered = rememberUpdatedState(LocalRavenChatCovered.current)
    val listState = rememberLazyListState()

    // The snapshot's conversation is null until the repository has one. In that case canSend is
    // false, because a null compared with true fails.
    val conversation = snapshot.conversation
    val messages = snapshot.messages
    val canSend = conversation?.canSend == true
    // The load-older row and the error row, when shown, sit before the first message.
    val leadingRows = (if (snapshot.hasMoreHistory) 1 else 0) +
        (if (snapshot.loadError != null || readState.failures.isNotEmpty()) 1 else 0)
    // Null when the window is empty. It is a key of two effects, so they run again whenever a
    // different message becomes the last one.
    val lastMessageId = messages.lastOrNull()?.id
    // Shown as a non-critical notice when drafts.update returns anything but UPDATED.
    val draftRefused = ravenText(
        "Повідомлення задовге або чернеток забагато",
        "Сообщение слишком длинное или черновиков слишком много",
        "The message is too long or too many drafts are kept",
    )

    // The reaction runs in the screen scope, not in the sheet, so closing the actions sheet right
    // after a tap does not cancel it. updateReaction receives the notice holders to report an
    // outcome.
    val changeReaction: (LocalChatMessage, String?) -> Unit = { message, emoji ->
        scope.launch { updateReaction(onReaction, conversationId, message, emoji, notice, noticeCritical) }
    }

    // The latest window is read while it is shown; performRead skips it while search is open or
    // the chat is covered, and the keys run it again once either closes.
    LaunchedEffect(conversationId, conversation != null, lastMessageId, snapshot.isBrowsingOlder, searchVisible.value, covered.value) {
        // An older window is never marked read. Returning to the latest window flips
        // isBrowsingOlder, which reruns this effect.
        if (conversation != null && !snapshot.isBrowsingOlder) {
            // searchVisible and covered are passed as holders, not values, so the helper checks
            // them as they are when it runs.
            readChatWithAction(ChatReadAction.MARK_READ, repository, conversationId, readActions, searchVisible, covered, latestWindowReadConfirmed)
        }
    }
    // A new message in the latest window scrolls the list to it.
    LaunchedEffect(lastMessageId) {
        // List indices count the leading rows. With both the load-older and error rows shown,
        // leadingRows is 2, so the last of 30 messages, at lastIndex 29, is list item 31.
        if (lastMessageId != null && !snapshot.isBrowsingOlder) listState.scrollToItem(leadingRows + messages.lastIndex)
    }
    // A message opened from search or from a reply quote is scrolled to once it is in the window.
    LaunchedEffect(searchTarget.value, messages) {
        // When the target is not in the current window, no index is found and the target stays
        // set. The effect is keyed on messages, so it scrolls once a later window contains the
        // message.
        val index = messages.indexOfFirst { it.id == searchTarget.value }
        if (index >= 0) {
            listState.scrollToItem(leadingRows + index)
            // Clearing the target stops later window changes from pulling the list back to this
            // message.
            searchTarget.value = ""
        }
    }

    // The top bar holds the header and any group controls. The bottom bar holds the notice, reply
    // preview and composer, and the body is the message list.
    Scaffold(
        containerColor = RavenColors.background,
        topBar = {
            Column {
                // The title is empty until the conversation is known. Only DIRECT conversations
                // get a subtitle, the peer's handle plus "online" when their presence is current
                // by elapsedRealtime. Other kinds get none.
                RavenScreenHeader(
                    title = conversation?.peerDisplayName.orEmpty(),
                    subtitle = conversation?.takeIf { it.kind == ConversationKind.DIRECT }?.let { direct ->
                        // The peer's presence, as the last presence sync saw it, marks them online.
                        val online = presence[direct.peerAccountId]?.isOnline(SystemClock.elapsedRealtime()) == true
                        "@${direct.peerAccountId}" + if (online) " · " + ravenText("у мережі", "в сети", "online") else ""
                    },
                    modifier = Modifier.statusBarsPadding(),
                    navigation = {
                        IconButton(onClick = onBack, modifier = Modifier.testTag("chat-back")) {
                            Icon(RavenIcons.Back, contentDescription = ravenText("Назад", "Назад", "Back"))
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = { searchVisible.value = true },
                            modifier = Modifier.testTag("chat-search"),
                        ) {
                            Icon(Icons.Outlined.Search, contentDescription = ravenText("Пошук у чаті", "Поиск в чате", "Search chat"))
                        }
                        if (conversation?.kind == ConversationKind.DIRECT) {
                            // A call to the chat's peer, while calls are available and none is in progress.
                            IconButton(onClick = { onVoiceCall(conversation.peerAccountId) }, enabled = callsEnabled, modifier = Modifier.testTag("chat-voice-call")) {
                                Icon(Icons.Outlined.Call, contentDescription = ravenText("Голосовий дзвінок", "Голосовой звонок", "Voice call"))
                            }
                            // Both call buttons pass the peer's account id and are disabled
                            // whenever callsEnabled is false.
                            IconButton(onClick = { onVideoCall(conversation.peerAccountId) }, enabled = callsEnabled, modifier = Modifier.testTag("chat-video-call")) {
                                Icon(Icons.Outlined.Videocam, contentDescription = ravenText("Відеодзвінок", "Видеозвонок", "Video call"))
                            }
                            // The peer security action exists only for direct conversations.
                            IconButton(onClick = onPeerSecurity, modifier = Modifier.testTag("chat-peer-security")) {
                                Icon(Icons.Outlined.Lock, contentDescription = ravenText("Безпека контакту", "Безопасность контакта", "Contact security"))
                            }
                        }
                    },
                )
                // Drawn under the header for every conversation kind. The default draws nothing.
                groupControls()
            }
        },
        bottomBar = {
            Column {
                // The notice stays until one of the helpers that write it changes it.
                // noticeCritical picks the critical colour, otherwise the warning colour.
                notice.value?.let {
                    Text(
                        it,
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                            .testTag("chat-notice"),
                        color = if (noticeCritical.value) RavenColors.critical else RavenColors.warning,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The reply row appears whenever a reply is selected in the drafts.
                if (reply != null) {
                    // The quoted message is looked up in the current window only. When it is not
                    // loaded, the preview is null but the row still shows with its cancel action.
                    val replyPreview = reply?.let { reference ->
                        messages.firstOrNull { it.id == reference.messageId }?.let { chatReplyPreview(reference, it) }
                    }
                    // Cancelling clears the reply through the draft store, which updates the reply
                    // flow above.
                    ReplyComposerPreview(
                        preview = replyPreview,
                        pending = sendPending,
                        onCancel = { drafts.selectReply(conversationId, null) },
                    )
                }
                // Photos, videos and voice notes are drafted in the attachment service; without one the dock offers text only.
                val dock: @Composable (SecureMediaComposerBindings?, SecureVoiceComposerBindings?) -> Unit = { media, voice ->
                    media?.panel?.invoke()
                    if (attachments != null && media != null) {
                        // A separate send button for a picked photo or video, present only when
                        // both the service and media bindings exist. It sends with the composer's
                        // media retention.
                        MediaDraftSend(attachments, conversationId, canSend, ephemeral.value.forMedia())
                    }
                    voice?.panel?.invoke()
                    ChatComposerDock(
                        text = text,
                        sendPending = sendPending,
                        enabled = canSend,
                        transportReady = transportReady,
                        onTextChanged = { value ->
                            if (drafts.update(conversationId, value) != ChatDraftUpdate.UPDATED) {
                                // A successful update never clears an earlier notice. Only a
                                // refusal writes one here.
                                noticeCritical.value = false
                                notice.value = draftRefused
                            }
                        },
                        onSend = {
                            // Null while a send of this conversation is in flight or the draft is blank.
                            val attempt = drafts.beginSubmission(conversationId, ephemeral.value.forText())
                            if (attempt != null) {
                                // The attempt has already been taken from the store, so a second
                                // tap while it runs gets null from beginSubmission and launches
                                // nothing.
                                scope.launch {
                                    // The scope is passed along with the attempt, so work the
                                    // helper starts is tied to this screen too.
                                    chatRouteSendAttempt(scope, drafts, attempt, outgoingTextSender, notice, noticeCritical)
                                }
                            }
                        },
                        onAttachments = media?.let { { attachmentMenu.value = true } },
                        onRecordVoice = voice?.record,
                        voiceRecordEnabled = voice?.recordEnabled == true,
                        activePolicySummary = null,
                        onPrivacy = null,
                    )
                    if (attachmentMenu.value && media != null) {
                        // Every menu action first closes the menu, so the menu is not left open
                        // under the picker, recorder or privacy sheet.
                        ChatAttachmentMenu(
                            onDismiss = { attachmentMenu.value = false },
                            onPickPhoto = { attachmentMenu.value = false; media.pickPhoto() },
                            onPickVideo = { attachmentMenu.value = false; media.pickVideo() },
                            mediaPickEnabled = media.pickEnabled,
                            onRecordVoice = voice?.let { { attachmentMenu.value = false; it.record() } },
                            voiceRecordEnabled = voice?.recordEnabled == true,
                            onPrivacy = { attachmentMenu.value = false; privacySheet.value = true },
                        )
                    }
                }
                // Without an attachment service the dock gets no bindings: no attachment button,
                // no voice recording and no attachment menu.
                if (attachments == null) {
                    dock(null, null)
                } else {
                    // Media composer outermost, voice composer inside it, dock innermost. Both
                    // composers get the same canSend and media retention, and the voice composer
                    // also gets callInProgress.
                    SecureMediaComposer(attachments, conversationId, canSend, ephemeral.value.forMedia()) { media ->
                        SecureVoiceComposer(attachments, conversationId, canSend, callInProgress, ephemeral.value.forMedia()) { voice ->
                            dock(media, voice)
                        }
                    }
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("chat-messages"),
            state = listState,
            contentPadding = PaddingValues(
                start = 12.dp,
                top = padding.calculateTopPadding() + 8.dp,
                end = 12.dp,
                bottom = padding.calculateBottomPadding() + 8.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Fixed string keys keep these rows apart from message items, which are keyed by
            // message id.
            if (snapshot.hasMoreHistory) {
                item(key = "chat-load-older") {
                    // Disabled while the snapshot is loading older messages or a LOAD_OLDER action
                    // is running, so taps do not stack requests.
                    TextButton(
                        onClick = {
                            scope.launch {
                                loadOlderMessages(repository, conversationId, readActions, searchVisible, covered, latestWindowReadConfirmed)
                            }
                        },
                        enabled = !snapshot.isLoadingOlder && ChatReadAction.LOAD_OLDER !in readState.running,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("chat-load-older"),
                    ) {
                        Text(ravenText("Попередні повідомлення", "Предыдущие сообщения", "Earlier messages"))
                    }
                }
            }
            // One row covers both a repository load error and any failed read action.
            if (snapshot.loadError != null || readState.failures.isNotEmpty()) {
                item(key = "chat-read-failed") {
                    Text(
                        ravenText(
                            "Не вдалося оновити розмову. Спробуйте ще раз.",
                            "Не удалось обновить разговор. Попробуйте ещё раз.",
                            "Could not update the conversation. Try again.",
                        ),
                        color = RavenColors.critical,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Items are keyed by message id, so a row's remembered state follows its message when
            // older messages are inserted above it.
            items(
                count = messages.size,
                key = ChatScreenItemKey({ (it as LocalChatMessage).id }, messages),
                contentType = ChatScreenContentType(ChatScreenDefaultKey, messages),
            ) { index ->
                val message = messages[index]
                // enabled is canSend, shared by every row and by the actions sheet.
                ChatMessageRow(
                    message = message,
                    enabled = canSend,
                    attachments = attachments,
                    ephemeralMedia = ephemeralMedia,
                    callInProgress = callInProgress,
                    onOpenActions = ChatScreenOpenActions(message, actionsFor),
                    onReaction = ChatScreenEmojiReaction(changeReaction, message),
                    onReplyQuote = { preview ->
                        scope.launch { showReferencedMessage(repository, conversationId, preview.reference, searchTarget) }
                    },
                    onRetry = { scope.launch { retryOutgoingMessage(onRetry, message.id, notice) } },
                )
            }
            // Shown after the messages when an older window is open or newer messages exist beyond
            // this one.
            if (snapshot.isBrowsingOlder || snapshot.hasNewerMessages) {
                item(key = "chat-show-latest") {
                    TextButton(
                        onClick = {
                            scope.launch {
                                showLatestMessages(repository, conversationId, readActions, searchVisible, covered, latestWindowReadConfirmed)
                            }
                        },
                        enabled = ChatReadAction.SHOW_LATEST !in readState.running,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("chat-show-latest"),
                    ) {
                        Text(ravenText("До останніх повідомлень", "К последним сообщениям", "Latest messages"))
                    }
                }
            }
        }
    }

    // The sheet is found by id in the current window. If the message leaves the window, the sheet
    // disappears even though actionsFor keeps its id.
    actionsFor.value?.let { id -> messages.firstOrNull { it.id == id } }?.let { message ->
        MessageActionsSheet(
            message = message,
            enabled = canSend,
            onReply = {
                drafts.selectReply(conversationId, ChatReplyReference(message.id, message.senderAccountId))
                actionsFor.value = null
            },
            onReaction = { emoji ->
                ChatScreenEmojiReaction(changeReaction, message).invoke(emoji)
                actionsFor.value = null
            },
            onDismiss = { actionsFor.value = null },
        )
    }
    // The privacy sheet is opened from the attachment menu.
    if (privacySheet.value) {
        ChatComposerPrivacySheet(onDismiss = { privacySheet.value = false }) {
            // A new selection takes effect for the next text send, read through forText at
            // beginSubmission, and for media composed afterwards.
            EphemeralComposerControls(ephemeral.value, canSend) { ephemeral.value = it }
        }
    }
    // Opening a result only sets searchTarget. The scroll is done by the effect keyed on it.
    if (searchVisible.value) {
        ChatMessageSearchDialog(
            repository = repository,
            conversationId = conversationId,
            onOpened = { searchTarget.value = it },
            onClose = { searchVisible.value = false },
        )
    }
}

/** Sends the photo or video picked into this conversation's draft, with the composer's media retention. */
@Composable
private fun MediaDraftSend(
    service: SecureAttachmentService,
    conversationId: String,
    enabled: Boolean,
    retention: MessageRetentionSelection?,
) {
    // Sends run in this composable's scope, so leaving the dock cancels one in progress.
    val scope = rememberCoroutineScope()
    // One draft handle per service and conversation. The DisposableEffect closes it when the
    // composable leaves or the handle changes.
    val handle = remember(service, conversationId) { service.openDraftUi(conversationId) }
    DisposableEffect(handle) { onDispose { handle.close() } }
    val state by handle.state.collectAsStateWithLifecycle()
    // No button unless the draft holds a non-audio attachment. A null attachment gives null !=
    // false, which is true, so it returns, and a voice draft returns too because the voice
    // composer handles it.
    if (state.attachment?.isAudio != false) return
    // The button is disabled while the handle is unavailable or the draft state is busy.
    TextButton(
        onClick = { scope.launch { sendSecureMediaDraft(service, handle, retention) } },
        enabled = enabled && handle.available && !state.busy,
        modifier = Modifier.testTag("media-send"),
    ) {
        Text(ravenText("Надіслати вкладення", "Отправить вложение", "Send attachment"))
    }
}

/**
 * One message: security events as a centred note, others as a bubble on their side with the
 * quoted reply, the text (attachments by kind with their viewer or player, disappearing content
 * with its expiry, never raw payloads), time and, for outgoing
 * messages, the delivery state. A tap opens the message's actions; a retryable failure offers a
 * retry.
 */
@Composable
private fun ChatMessageRow(
    message: LocalChatMessage,
    enabled: Boolean,
    attachments: SecureAttachmentService?,
    ephemeralMedia: EphemeralMediaAccess?,
    callInProgress: Boolean,
    onOpenActions: () -> Unit,
    onReaction: (String?) -> Unit,
    onReplyQuote: (ChatReplyPreview) -> Unit,
    onRetry: () -> Unit,
) {
    // Security events return early, with no bubble, reactions or retry button.
    if (message.direction == ChatMessageDirection.SECURITY_EVENT) {
        Text(
            message.text,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            color = RavenColors.muted,
            style = MaterialTheme.typography.labelSmall,
        )
        return
    }
    val outgoing = message.direction == ChatMessageDirection.OUTGOING
    // Formatted as a short time in the device's default locale and time zone.
    val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.createdAtEpochMillis))
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (outgoing) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // Bubbles are at most 320 dp wide and lean right for outgoing messages, left for incoming.
        Column(
            modifier = Modifier.widthIn(max = 320.dp),
            horizontalAlignment = if (outgoing) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The whole bubble is clickable and opens the message's actions.
            Surface(
                modifier = Modifier
                    .testTag("chat-message-${message.id}")
                    .clickable(onClick = onOpenActions),
                shape = MaterialTheme.shapes.medium,
                color = if (outgoing) RavenColors.accentContainer else RavenColors.elevated,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    message.reply?.let { preview -> ReplyQuote(preview, onClick = { onReplyQuote(preview) }) }
                    when {
                        // Branch order matters. Ephemeral messages are handled first even if their
                        // text carries the attachment prefix.
                        message.type == ChatMessageType.EPHEMERAL -> EphemeralMessageContent(message, ephemeralMedia, callInProgress)
                        // Text without the prefix goes through secureMessagePreview before it is
                        // shown.
                        !message.text.startsWith(SecureAttachment.PREFIX) -> Text(secureMessagePreview(message.text), color = RavenColors.text)
                        // A prefixed text that parses as audio becomes a voice bubble. If parsing
                        // fails, the result is null, isAudio == true is false, and the text falls
                        // to SecureMediaBubble.
                        SecureAttachment.parse(message.text)?.isAudio == true -> SecureVoiceBubble(message.text, attachments, callInProgress)
                        else -> SecureMediaBubble(message.text, attachments)
                    }
                    // Only outgoing messages show a status after the time. A permanent failure
                    // colours the line critical.
                    Text(
                        if (outgoing) "$time · ${messageStatusLabel(message.status)}" else time,
                        color = if (message.status == ChatMessageStatus.FAILED_PERMANENT) RavenColors.critical else RavenColors.muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Reactions sit under the bubble, outside its click area.
            MessageReactions(message, enabled, onReaction)
            // Only a retryable failure of an outgoing message offers the retry button. A permanent
            // one shows "Blocked" with no action.
            if (outgoing && message.status == ChatMessageStatus.FAILED_RETRYABLE) {
                TextButton(onClick = onRetry, modifier = Modifier.testTag("chat-retry-${message.id}")) {
                    Text(ravenText("Надіслати ще раз", "Отправить ещё раз", "Send again"))
                }
            }
        }
    }
}

/**
 * The when is an expression over the enum, so it must be exhaustive: a new ChatMessageStatus does
 * not compile until it gets a branch.
 */
@Composable
private fun messageStatusLabel(status: ChatMessageStatus): String =
    when (status) {
        // The four in-flight states before server acceptance all show the same "Sending" label.
        ChatMessageStatus.LOCAL_QUEUED,
        ChatMessageStatus.ENCRYPTING,
        ChatMessageStatus.CIPHERTEXT_QUEUED,
        ChatMessageStatus.SENDING -> ravenText("Надсилається", "Отправляется", "Sending")
        ChatMessageStatus.SERVER_ACCEPTED -> ravenText("Надіслано", "Отправлено", "Sent")
        ChatMessageStatus.DELIVERED -> ravenText("Доставлено", "Доставлено", "Delivered")
        ChatMessageStatus.READ -> ravenText("Прочитано", "Прочитано", "Read")
        ChatMessageStatus.FAILED_RETRYABLE -> ravenText("Не надіслано", "Не отправлено", "Not sent")
        ChatMessageStatus.FAILED_PERMANENT -> ravenText("Заблоковано", "Заблокировано", "Blocked")
    }
