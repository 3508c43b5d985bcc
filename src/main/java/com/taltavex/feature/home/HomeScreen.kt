/*
 * Draws a signed-in profile's home as a Scaffold: a header with the Security Center button, a
 * bottom bar that switches among the HomeSection values, and a body that composes only the chosen
 * section. The chosen section is the one piece of saveable state, and each section receives only
 * the lists and callbacks it uses. The chats section keeps its own query state and calls the
 * suspend searchPeople after a 300 ms pause. Contacts and calls rebuild their rows from the
 * conversation list on each recomposition. conversationName is the single naming rule for row
 * titles, avatars and the contact sort order.
 */
package com.taltavex.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taltavex.core.calls.CallHistoryEntry
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.designsystem.RavenAvatar
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenScreenHeader
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.ChatVerificationState
import com.taltavex.core.messaging.ConversationKind
import com.taltavex.core.messaging.ConversationSummary
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.RavenDirectoryPerson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * The home of a signed-in profile: chats (with the people search), contacts and call history in
 * three sections, and the way to the Security Center; the caller's group part stands above the chats. It holds no data of its own: the caller
 * hands in the lists and does the work behind every callback.
 */
@Composable
fun HomeScreen(
    conversations: List<ConversationSummary>,
    callHistory: List<CallHistoryEntry>,
    callsEnabled: Boolean,
    searchPeople: suspend (String) -> NetworkResult<List<RavenDirectoryPerson>>,
    onOpenChat: (String) -> Unit,
    onOpenPerson: (RavenDirectoryPerson) -> Unit,
    onVoiceCall: (String) -> Unit,
    onVideoCall: (String) -> Unit,
    onSecurityCenter: () -> Unit,
    groups: @Composable () -> Unit = {},
) {
    // rememberSaveable keeps the chosen tab across configuration changes and activity recreation;
    // a fresh screen starts on CHATS.
    var section by rememberSaveable { mutableStateOf(HomeSection.CHATS) }
    // The padding the Scaffold passes to the body reserves room for the header and the bottom bar,
    // so the body's Column must apply it or its content slides under them.
    Scaffold(
        containerColor = RavenColors.background,
        topBar = {
            RavenScreenHeader(
                title = "RAVEN",
                modifier = Modifier.statusBarsPadding(),
                actions = {
                    IconButton(
                        onClick = onSecurityCenter,
                        modifier = Modifier.testTag("home-security-center"),
                    ) {
                        // The icon is the button's only content, so its contentDescription is the
                        // label accessibility services announce for it.
                        Icon(
                            Icons.Outlined.Security,
                            contentDescription = ravenText("Центр безпеки", "Центр безопасности", "Security Center"),
                            tint = RavenColors.accent,
                        )
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar(containerColor = RavenColors.surface) {
                // Tabs follow the declaration order of HomeSection.
                HomeSection.entries.forEach { entry ->
                    val label = when (entry) {
                        // Each when over HomeSection in this file is exhaustive. A new HomeSection
                        // value therefore won't compile until it has a label here, an icon below
                        // and a body branch in the section switch.
                        HomeSection.CHATS -> ravenText("Чати", "Чаты", "Chats")
                        HomeSection.CONTACTS -> ravenText("Контакти", "Контакты", "Contacts")
                        HomeSection.CALLS -> ravenText("Дзвінки", "Звонки", "Calls")
                    }
                    // The tag is "home-section-" plus the lowercased entry name; CHATS gives
                    // "home-section-chats", which the app tests wait for after sign-in.
                    NavigationBarItem(
                        selected = section == entry,
                        onClick = { section = entry },
                        icon = {
                            Icon(
                                when (entry) {
                                    // The icon's contentDescription is null because the label text
                                    // next to it already names the tab.
                                    HomeSection.CHATS -> Icons.Outlined.ChatBubbleOutline
                                    HomeSection.CONTACTS -> Icons.Outlined.People
                                    HomeSection.CALLS -> Icons.Outlined.Call
                                },
                                contentDescription = null,
                            )
                        },
                        label = { Text(label) },
                        modifier = Modifier.testTag("home-section-${entry.name.lowercase()}"),
                    )
                }
            }
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            // Only the chosen section is in composition. Leaving CHATS disposes ChatsSection, so
            // its query, results and spinner all start over when the tab is picked again.
            when (section) {
                HomeSection.CHATS -> {
                    // The caller's group content is composed in the same Column, above the chats
                    // and the search field, and only on this tab.
                    groups()
                    ChatsSection(conversations, searchPeople, onOpenChat, onOpenPerson)
                }
                HomeSection.CONTACTS -> ContactsSection(conversations, onOpenChat)
                HomeSection.CALLS -> CallsSection(conversations, callHistory, callsEnabled, onVoiceCall, onVideoCall)
            }
        }
    }
}

/**
 * The search field over the chat list. A query of at least two characters (after one leading "@")
 * replaces the list with the people found; a tap on a person hands them to onOpenPerson.
 */
@Composable
private fun ChatsSection(
    conversations: List<ConversationSummary>,
    searchPeople: suspend (String) -> NetworkResult<List<RavenDirectoryPerson>>,
    onOpenChat: (String) -> Unit,
    onOpenPerson: (RavenDirectoryPerson) -> Unit,
) {
    // Only the query is saveable. The results, failure and spinner use plain remember and are
    // rebuilt by the effect, which reruns after restoration because it is keyed on the normalized
    // query.
    var query by rememberSaveable { mutableStateOf("") }
    var found by remember { mutableStateOf<List<RavenDirectoryPerson>?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var searching by remember { mutableStateOf(false) }
    // Example: " @ol " trims to "@ol" and loses one "@" to become "ol", length 2, so the search
    // runs. "@@o" becomes "@o", also length 2.
    val normalized = query.trim().removePrefix("@")
    val searchActive = normalized.length >= 2

    // Restarts on every change of the query, cancelling the previous run and its 300 ms pause.
    LaunchedEffect(normalized) {
        // Old results and errors are cleared first, so an earlier query's outcome never shows
        // under a new one, even for the 300 ms before the request.
        found = null
        failure = null
        // A query below two characters sends no request and hides the progress bar.
        if (normalized.length < 2) {
            searching = false
            return@LaunchedEffect
        }
        searching = true
        try {
            // The pause acts as a debounce: typing again within 300 ms restarts the effect and
            // cancels this run before searchPeople is called.
            delay(300)
            when (val result = searchPeople(normalized)) {
                is NetworkResult.Success -> found = result.value
                is NetworkResult.Failure -> failure = result.code
            }
            searching = false
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            // Any other exception from searchPeople surfaces as this fixed code, shown in the same
            // notice as a backend failure code.
            failure = "ACCOUNT_SEARCH_FAILED"
            searching = false
        }
    }

    OutlinedTextField(
        value = query,
        // Usernames are at most 64 characters; one more leaves room for a leading "@".
        onValueChange = { query = it.take(65) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("home-people-search"),
        placeholder = {
            Text(ravenText("Знайти людей за username", "Найти людей по username", "Find people by username"))
        },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(26.dp),
    )
    // The progress bar covers both the 300 ms pause and the request itself.
    if (searching) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // While a search is active the chat list is never shown; the return at the end of this block
    // skips it.
    if (searchActive) {
        failure?.let {
            HomeNotice(
                ravenText("Пошук недоступний ($it)", "Поиск недоступен ($it)", "Search is unavailable ($it)"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        val people = found
        // "No one found" appears only after a successful, empty answer. A null list means the
        // search is still pending or has failed, so no notice appears.
        if (people != null && people.isEmpty()) {
            HomeNotice(ravenText("Нікого не знайдено", "Никого не найдено", "No one found"))
        }
        LazyColumn(Modifier.fillMaxSize().testTag("home-people-results")) {
            // LazyColumn keys must be unique, so the result list may not hold two people with the
            // same accountId.
            items(people.orEmpty(), key = { it.accountId }) { person ->
                HomePersonRow(
                    name = person.displayName,
                    detail = "@${person.accountId}",
                    tag = "home-person-${person.accountId}",
                    onClick = { onOpenPerson(person) },
                )
            }
        }
        return
    }
    // An empty conversation list shows a hint about username search in place of an empty
    // LazyColumn.
    if (conversations.isEmpty()) {
        HomeNotice(
            ravenText(
                "Чатів ще немає. Знайдіть людей за їхнім username.",
                "Чатов пока нет. Найдите людей по их username.",
                "No chats yet. Find people by their username.",
            ),
        )
        return
    }
    LazyColumn(Modifier.fillMaxSize().testTag("home-chats")) {
        // Rows are keyed by conversationId, which must be unique within the list.
        items(conversations, key = { it.conversationId }) { conversation ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("home-chat-${conversation.conversationId}")
                    .clickable { onOpenChat(conversation.conversationId) }
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar and the title both use conversationName, so a chat with a blank
                // display name shows its "@" handle in both places.
                RavenAvatar(conversationName(conversation), 44.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        conversationName(conversation),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        conversation.lastMessagePreview,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        color = RavenColors.muted,
                    )
                }
                // The badge appears only for a positive unread count; zero shows nothing.
                if (conversation.unreadCount > 0) {
                    Badge(containerColor = RavenColors.accent, contentColor = RavenColors.background) {
                        Text("${conversation.unreadCount}")
                    }
                }
            }
        }
    }
}

/** The peers of the direct chats, by name; a tap opens the chat with that person. */
@Composable
private fun ContactsSection(
    conversations: List<ConversationSummary>,
    onOpenChat: (String) -> Unit,
) {
    // Only direct chats become contacts, sorted by lowercased shown name. A blank name falls back
    // to "@anna", and '@' sorts before letters, so it lands ahead of "bob".
    val contacts = conversations
        .filter { it.kind == ConversationKind.DIRECT }
        .sortedBy { conversationName(it).lowercase() }
    // This notice also appears when the list holds only non-direct conversations.
    if (contacts.isEmpty()) {
        HomeNotice(ravenText("Контактів ще немає", "Контактов пока нет", "No contacts yet"))
        return
    }
    LazyColumn(Modifier.fillMaxSize().testTag("home-contacts")) {
        items(contacts, key = { it.conversationId }) { contact ->
            HomePersonRow(
                name = conversationName(contact),
                detail = "@${contact.peerAccountId} · " + when (contact.verificationState) {
                    // The verification label follows the handle after " · ", as in "@bob_rekey ·
                    // key changed", the text the call tests wait for.
                    ChatVerificationState.VERIFIED -> ravenText("перевірено", "проверено", "verified")
                    ChatVerificationState.UNVERIFIED -> ravenText("не перевірено", "не проверено", "not verified")
                    ChatVerificationState.KEY_CHANGED -> ravenText("ключ змінився", "ключ изменился", "key changed")
                },
                tag = "home-contact-${contact.peerAccountId}",
                onClick = { onOpenChat(contact.conversationId) },
            )
        }
    }
}

/** Call history, newest first as the journal keeps it; a call back keeps the entry's media. */
@Composable
private fun CallsSection(
    conversations: List<ConversationSummary>,
    callHistory: List<CallHistoryEntry>,
    callsEnabled: Boolean,
    onVoiceCall: (String) -> Unit,
    onVideoCall: (String) -> Unit,
) {
    // An empty history shows a notice; the name map is only built when there are entries to show.
    if (callHistory.isEmpty()) {
        HomeNotice(ravenText("Дзвінків ще немає", "Звонков пока нет", "No calls yet"))
        return
    }
    // associate keeps the last pair for a repeated peerAccountId. A call entry whose peer has no
    // conversation gets a null displayName.
    val names = conversations.associate { it.peerAccountId to it.peerDisplayName }
    LazyColumn(Modifier.fillMaxSize().testTag("home-calls")) {
        // entry.key identifies each row and must be unique across the history list.
        items(callHistory, key = { it.key }) { entry ->
            CallHistoryRow(
                entry = entry,
                displayName = names[entry.peerAccountId],
                enabled = callsEnabled,
                onCall = {
                    if (entry.mediaMode == CallMediaMode.AUDIO_VIDEO) {
                        // An AUDIO_VIDEO entry is called back as video; every other media mode is
                        // called back as voice. The button follows callsEnabled.
                        onVideoCall(entry.peerAccountId)
                    } else {
                        onVoiceCall(entry.peerAccountId)
                    }
                },
            )
        }
    }
}

/**
 * A shared row for people-search results and contacts: a 40 dp avatar, a bold name, and a muted
 * one-line detail. The whole row is clickable and carries the caller's test tag.
 */
@Composable
private fun HomePersonRow(
    name: String,
    detail: String,
    tag: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding in the modifier chain, so the touch area includes the padding
    // around the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RavenAvatar(name, 40.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column the width left beside the avatar, so long names and
        // details end in an ellipsis instead of overflowing.
        Column(Modifier.weight(1f)) {
            Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
            Text(detail, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = RavenColors.muted)
        }
    }
}

/**
 * A single padded line of text for empty and error states. The default color is muted, and the
 * search failure passes the theme's error color.
 */
@Composable
private fun HomeNotice(text: String, color: Color = RavenColors.muted) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
        color = color,
        style = MaterialTheme.typography.bodyMedium,
    )
}

// A blank display name falls back to the peer handle, as in the call history.
private fun conversationName(conversation: ConversationSummary): String =
    conversation.peerDisplayName.takeIf { it.isNotBlank() } ?: "@${conversation.peerAccountId}"
