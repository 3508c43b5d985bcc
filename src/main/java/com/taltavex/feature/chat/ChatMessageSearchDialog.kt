/*
 * Shows a modal search over one conversation's messages and lets the user jump to a chosen match
 * in the chat history. The dialog holds the query and the search, progress, failure and jump
 * flags. A keyed effect re-runs the repository search after a short pause whenever the query
 * changes. Each result row uses the dialog's coroutine scope and flag setters to ask the
 * repository to show its message. A successful jump reports the message id and then closes the
 * dialog, while errors leave it open with one shared failure line.
 */
package com.taltavex.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.ChatSearchResult
import com.taltavex.core.messaging.LocalChatMessage
import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.secureMessagePreview

import java.text.DateFormat
import java.util.Date

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun ChatMessageSearchDialog(
    repository: LocalChatRepository,
    conversationId: String,
    onOpened: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The query is keyed on repository and conversation, so switching either clears it; the other
    // flags are not keyed and are reset by the effect below instead.
    var query by remember(repository, conversationId) { mutableStateOf("") }
    var result by remember { mutableStateOf(ChatSearchResult(emptyList())) }
    var searching by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var jumping by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Each change of query, repository or conversation cancels the running search and starts a new
    // one, so no search outlives the text it was started for.
    LaunchedEffect(repository, conversationId, query) {
        // Clearing results and the failure flag first makes stale matches vanish as soon as the
        // user types again.
        result = ChatSearchResult(emptyList())
        failed = false
        if (query.isBlank()) {
            searching = false
            return@LaunchedEffect
        }
        searching = true
        try {
            // Debounce typing before hitting the repository.
            delay(300)
            // When "abc" is typed quickly, the runs for "a" and "ab" are cancelled inside the
            // delay, so only "abc" reaches searchMessages.
            val matches = repository.searchMessages(conversationId, query)
            // If this run was cancelled while the search was returning, this throws instead of
            // writing matches for an outdated query.
            coroutineContext.ensureActive()
            result = matches
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a superseded search is not shown as a failure.
            throw error
        } catch (e: Exception) {
            // Any other error only raises the flag; the result stays the empty list set above.
            failed = true
        } finally {
            // A cancelled run stops here, so it cannot clear the searching flag that its
            // replacement has already set to true.
            coroutineContext.ensureActive()
            searching = false
        }
    }

    // While the chat is covered nothing is drawn, but the effect above is already in place, so a
    // pending search still finishes and its state is kept.
    if (LocalRavenChatCovered.current) return

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(ravenText("Пошук у чаті", "Поиск в чате", "Search chat")) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(128) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("chat-message-search-query"),
                    label = { Text(ravenText("Пошуковий запит", "Поисковый запрос", "Search query")) },
                    singleLine = true,
                )
                if (searching || jumping) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (failed) {
                    Text(
                        text = ravenText(
                            "Не вдалося знайти або відкрити повідомлення. Спробуйте ще раз.",
                            "Не удалось найти или открыть сообщение. Попробуйте ещё раз.",
                            "Could not search or open a message. Try again.",
                        ),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Searching stays true through the debounce delay, so this shows only after a
                // search for non-blank text has finished with neither matches nor an error.
                if (!searching && query.isNotBlank() && result.matches.isEmpty() && !failed) {
                    Text(
                        text = ravenText(
                            "Нічого не знайдено",
                            "Ничего не найдено",
                            "No matches",
                        ),
                    )
                }
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .testTag("chat-message-search-results"),
                ) {
                    // Keying rows by message id keeps each row's identity when a new result
                    // replaces the old list.
                    items(result.matches, key = { it.id }) { match ->
                        ChatSearchResultItem(
                            match = match,
                            scope = scope,
                            repository = repository,
                            conversationId = conversationId,
                            onOpened = onOpened,
                            onClose = onClose,
                            jumping = jumping,
                            onJumpingChange = { jumping = it },
                            onFailedChange = { failed = it },
                        )
                    }
                }
                // The notice depends only on the repository's hasMore flag; the count in the text
                // is not checked here.
                if (result.hasMore) {
                    Text(
                        text = ravenText(
                            "Показано останні 50 збігів. Уточніть пошук.",
                            "Показаны последние 50 совпадений. Уточните поиск.",
                            "Showing the latest 50 matches. Refine your search.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) {
                Text(ravenText("Закрити", "Закрыть", "Close"))
            }
        },
    )
}

/**
 * One match: its preview (attachments by kind, never raw payloads) and time. A tap asks the
 * repository to show the message in the chat history; when it does, the dialog reports the id and
 * closes. A refusal or error keeps the dialog open with the failure text. Only one jump runs at a
 * time.
 */
@Composable
private fun ChatSearchResultItem(
    match: LocalChatMessage,
    scope: CoroutineScope,
    repository: LocalChatRepository,
    conversationId: String,
    onOpened: (String) -> Unit,
    onClose: () -> Unit,
    jumping: Boolean,
    onJumpingChange: (Boolean) -> Unit,
    onFailedChange: (Boolean) -> Unit,
) {
    // Jumping is set and failed is cleared before the coroutine starts, so the rows disable at
    // once and an old error is hidden while the jump runs.
    TextButton(
        onClick = {
            onJumpingChange(true)
            onFailedChange(false)
            scope.launch {
                // The launch uses the dialog's scope, not one owned by the row, so scrolling this
                // row out of the list does not cancel the jump.
                try {
                    // A false return is treated like an error; on success the id is reported
                    // before onClose runs.
                    if (repository.showMessageInHistory(conversationId, match.id)) {
                        onOpened(match.id)
                        onClose()
                    } else {
                        onFailedChange(true)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (e: Exception) {
                    onFailedChange(true)
                } finally {
                    // This runs on success, refusal, error and cancellation alike, so the rows are
                    // not left disabled.
                    onJumpingChange(false)
                }
            }
        },
        enabled = !jumping,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("chat-message-search-result-${match.id}"),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text(secureMessagePreview(match.text), maxLines = 2)
            // The time is built from epoch milliseconds and formatted with the default locale's
            // short date and time styles.
            Text(
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(match.createdAtEpochMillis)),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
