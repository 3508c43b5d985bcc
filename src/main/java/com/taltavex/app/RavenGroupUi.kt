/*
 * Compose UI for groups and conferences: the Home rows for invitations, a pending banner, a room
 * and a new group, plus the controls under a group chat's header. Each screen reads a state flow
 * from the runtime and draws nothing while that flow is absent. Every button runs its suspend
 * action through groupAction, which clears and then sets one shared failure string per screen.
 * Dialogs show that failure inside themselves, so the screen shows it below only while no dialog
 * is open, and it never appears twice.
 */
package com.taltavex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Home's part of the groups, above the chat list: each invitation still to answer (accept or
 * decline), the invitation already accepted while the host has yet to add this device, and a new
 * group, whose chat opens once it is made.
 */
@Composable
internal fun RavenGroupHome(runtime: RavenRuntime, onOpenChat: (String) -> Unit) {
    // If the runtime has no group chat state, the function returns before remembering anything, so
    // Home shows no group section at all.
    val state = runtime.groupChatState?.collectAsStateWithLifecycle()?.value ?: return
    val scope = rememberCoroutineScope()
    // One failure slot is shared by every invitation row, the banner and the create dialog, so
    // only the latest action's failure is shown.
    val failure = remember { mutableStateOf<String?>(null) }
    val createOpen = remember { mutableStateOf(false) }
    val createTitle = remember { mutableStateOf("") }
    // Only unanswered invitations get a row. The test tag is built from the sender's account id,
    // so two invitations from the same sender share one tag.
    state.invitations.filter { !it.accepted }.forEach { incoming ->
        val sender = incoming.sender.accountId.value
        val title = incoming.snapshot.title
        InvitationRow(
            ravenText("@$sender запрошує вас до групи «$title»", "@$sender приглашает вас в группу «$title»", "@$sender invites you to the group «$title»"),
            "group-invitation-$sender",
            scope,
            failure,
            accept = { acceptInvitationAction(runtime, incoming) },
            decline = { declineInvitationAction(runtime, incoming) },
        )
    }
    // Only the first accepted invitation becomes the banner; any later accepted ones are not shown
    // here.
    state.invitations.firstOrNull { it.accepted }?.let { pendingBanner ->
        val title = pendingBanner.snapshot.title
        GroupRow(
            ravenText("Очікуємо, поки «$title» додасть вас", "Ждём, пока «$title» добавит вас", "Waiting for «$title» to add you"),
            "group-pending",
        ) {
            TextButton(onClick = { scope.groupAction(failure) { declinePendingBannerAction(runtime, pendingBanner) } }) {
                Text(ravenText("Відхилити", "Отклонить", "Decline"))
            }
        }
    }
    TextButton(onClick = { createOpen.value = true }, modifier = Modifier.padding(horizontal = 8.dp).testTag("home-new-group")) {
        Text(ravenText("Нова група", "Новая группа", "New group"))
    }
    // An open dialog shows the failure itself.
    if (!createOpen.value) GroupFailure(failure)
    if (createOpen.value) {
        GroupDialog(
            title = ravenText("Нова група", "Новая группа", "New group"),
            field = createTitle,
            fieldLabel = ravenText("Назва", "Название", "Title"),
            confirm = ravenText("Створити", "Создать", "Create"),
            failure = failure,
            onDismiss = { createOpen.value = false },
        ) {
            // The lambda handed to createGroupAction closes the dialog and clears the typed title.
            // Whether and when it is called is decided by createGroupAction, together with
            // onOpenChat.
            scope.groupAction(failure) {
                createGroupAction(runtime, { createOpen.value = false; createTitle.value = "" }, onOpenChat, createTitle)
            }
        }
    }
}

/**
 * Home's part of conferences: each invitation still to answer (accept or decline; the invitation's
 * notification opens Home), and while this device is in a room, its member count and leave.
 */
@Composable
internal fun RavenConferenceHome(runtime: RavenRuntime) {
    // As on the group side, a runtime without conference state draws nothing.
    val state = runtime.conferenceState?.collectAsStateWithLifecycle()?.value ?: return
    val scope = rememberCoroutineScope()
    val failure = remember { mutableStateOf<String?>(null) }
    state.invitations.filter { !it.accepted }.forEach { invitation ->
        val sender = invitation.sender.accountId.value
        InvitationRow(
            ravenText("@$sender запрошує вас до конференції", "@$sender приглашает вас в конференцию", "@$sender invites you to a conference"),
            "conference-invitation-$sender",
            scope,
            failure,
            accept = { acceptInvitation(runtime, invitation) },
            decline = { declineInvitation(runtime, invitation) },
        )
    }
    // The room row appears only while this device is in a room. With three members the English
    // text reads "Conference: 3 members".
    state.room?.let { room ->
        GroupRow(
            ravenText("Конференція: ${room.members.size} учасн.", "Конференция: ${room.members.size} участн.", "Conference: ${room.members.size} members"),
            "conference-room",
        ) {
            // Leave passes the room id's string value to the runtime; any thrown failure lands in
            // this screen's failure slot.
            TextButton(
                onClick = { scope.groupAction(failure) { runtime.leaveConferenceChecked(room.roomId.value) } },
                modifier = Modifier.testTag("conference-leave"),
            ) { Text(ravenText("Вийти", "Выйти", "Leave")) }
        }
    }
    // This screen has no dialog, so the failure always shows below the rows.
    GroupFailure(failure)
}

/**
 * Under a group chat's header: its members, and for its host, invite, rename and remove; any member
 * leaves (the host's leave closes the group for everyone). Nothing is shown for other chats.
 */
@Composable
internal fun RavenGroupControls(runtime: RavenRuntime, conversationId: String) {
    val state = runtime.groupChatState?.collectAsStateWithLifecycle()?.value ?: return
    // Only an active group with this conversation id shows controls. An inactive group, or any
    // other chat, returns before any state is remembered.
    val group = state.groups.firstOrNull { it.conversationId == conversationId && it.active } ?: return
    // Hosting means the group's host account equals the runtime's validated profile account. Only
    // then are invite, rename and remove offered.
    val hosting = group.host.accountId.value == runtime.validatedProfileAccountId
    val scope = rememberCoroutineScope()
    // Every remembered value is keyed on conversationId, so moving to another chat resets the open
    // dialogs, typed text and failure.
    val failure = remember(conversationId) { mutableStateOf<String?>(null) }
    val membersOpen = remember(conversationId) { mutableStateOf(false) }
    val inviteOpen = remember(conversationId) { mutableStateOf(false) }
    val inviteAccount = remember(conversationId) { mutableStateOf("") }
    val renameOpen = remember(conversationId) { mutableStateOf(false) }
    val renameTitle = remember(conversationId) { mutableStateOf("") }
    // Holds the member chosen for removal; a non-null value is what opens the confirmation dialog.
    val remove = remember(conversationId) { mutableStateOf<MessagingDeviceAddress?>(null) }
    val leaveConfirm = remember(conversationId) { mutableStateOf(false) }
    // Horizontal scrolling lets the row of buttons extend past the screen width instead of being
    // squeezed.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
        TextButton(onClick = { membersOpen.value = !membersOpen.value }, modifier = Modifier.testTag("group-members")) {
            Text(ravenText("Учасники", "Участники", "Members") + " (${group.members.size})")
        }
        if (hosting) {
            TextButton(onClick = { inviteOpen.value = true }, modifier = Modifier.testTag("group-invite")) {
                Text(ravenText("Запросити", "Пригласить", "Invite"))
            }
            // The rename field starts from the group's current title each time the dialog opens,
            // discarding earlier edits.
            TextButton(onClick = { renameTitle.value = group.title; renameOpen.value = true }, modifier = Modifier.testTag("group-rename")) {
                Text(ravenText("Перейменувати", "Переименовать", "Rename"))
            }
        }
        TextButton(onClick = { leaveConfirm.value = true }, modifier = Modifier.testTag("group-leave")) {
            Text(ravenText("Вийти", "Выйти", "Leave"), color = RavenColors.critical)
        }
    }
    if (membersOpen.value) {
        Column(Modifier.testTag("group-member-list")) {
            group.members.forEach { member ->
                val account = member.address.accountId.value
                // The host's row gets a suffix, for example "@ann · host".
                GroupRow("@$account" + if (member.address == group.host) " · " + ravenText("власник", "владелец", "host") else "", "group-member-$account") {
                    // Remove is offered only to the host, and never on the host's own row.
                    if (hosting && member.address != group.host) {
                        TextButton(onClick = { remove.value = member.address }) { Text(ravenText("Видалити", "Удалить", "Remove")) }
                    }
                }
            }
        }
    }
    // The failure shows below only when none of the four dialogs is open; an open dialog renders
    // it itself.
    if (!inviteOpen.value && !renameOpen.value && remove.value == null && !leaveConfirm.value) GroupFailure(failure)
    if (inviteOpen.value) {
        GroupDialog(
            title = ravenText("Запросити до групи", "Пригласить в группу", "Invite to the group"),
            field = inviteAccount,
            fieldLabel = ravenText("Ім'я користувача", "Имя пользователя", "Username"),
            confirm = ravenText("Запросити", "Пригласить", "Invite"),
            failure = failure,
            onDismiss = { inviteOpen.value = false },
        ) { scope.groupAction(failure) { inviteMemberAction(runtime, group, inviteAccount, inviteOpen) } }
    }
    if (renameOpen.value) {
        GroupDialog(
            title = ravenText("Перейменувати групу", "Переименовать группу", "Rename the group"),
            field = renameTitle,
            fieldLabel = ravenText("Назва", "Название", "Title"),
            confirm = ravenText("Зберегти", "Сохранить", "Save"),
            failure = failure,
            onDismiss = { renameOpen.value = false },
        ) { scope.groupAction(failure) { renameGroupAction(runtime, group, renameTitle, renameOpen) } }
    }
    // The removal confirmation has no text field; confirming passes the chosen address and the
    // remove state to the action.
    remove.value?.let { target ->
        GroupDialog(
            title = ravenText("Видалити @${target.accountId.value} з групи?", "Удалить @${target.accountId.value} из группы?", "Remove @${target.accountId.value} from the group?"),
            confirm = ravenText("Видалити", "Удалить", "Remove"),
            failure = failure,
            onDismiss = { remove.value = null },
        ) { scope.groupAction(failure) { removeGroupMemberAction(runtime, group, target, remove) } }
    }
    if (leaveConfirm.value) {
        GroupDialog(
            title = if (hosting) {
                ravenText("Закрити групу для всіх?", "Закрыть группу для всех?", "Close the group for everyone?")
            } else {
                ravenText("Вийти з групи?", "Выйти из группы?", "Leave the group?")
            },
            confirm = ravenText("Вийти", "Выйти", "Leave"),
            failure = failure,
            onDismiss = { leaveConfirm.value = false },
        ) { scope.groupAction(failure) { leaveGroupAction(runtime, group, leaveConfirm) } }
    }
}

/** Runs one group action; its failure code is shown until the next action starts. */
private fun CoroutineScope.groupAction(failure: MutableState<String?>, action: suspend () -> Unit) {
    // The failure is cleared synchronously before the launch, so an old message disappears as soon
    // as the next action starts.
    failure.value = null
    launch {
        try {
            action()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled scope stops the coroutine without being
            // shown as a failure.
            throw error
        } catch (e: Exception) {
            // Any other exception shows its message, or GROUP_ACTION_FAILED when it has none.
            failure.value = e.message ?: "GROUP_ACTION_FAILED"
        }
    }
}

/**
 * A full-width tagged row: the text takes the free width, and the buttons follow at its end.
 */
@Composable
private fun GroupRow(text: String, tag: String, buttons: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().testTag(tag).padding(horizontal = 18.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight of 1 lets long text wrap inside the row rather than pushing the buttons off it.
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        buttons()
    }
}

/** An invitation still to answer: its text, then Accept and Decline, each run as one group action. */
@Composable
private fun InvitationRow(
    text: String,
    tag: String,
    scope: CoroutineScope,
    failure: MutableState<String?>,
    accept: suspend () -> Unit,
    decline: suspend () -> Unit,
) {
    GroupRow(text, tag) {
        // Accept and Decline write to the same failure slot as the rest of their screen.
        TextButton(onClick = { scope.groupAction(failure, accept) }) { Text(ravenText("Прийняти", "Принять", "Accept")) }
        TextButton(onClick = { scope.groupAction(failure, decline) }) { Text(ravenText("Відхилити", "Отклонить", "Decline")) }
    }
}

/**
 * Draws the failure code as "Failed (code)" in the error colour, and nothing while the slot is
 * null.
 */
@Composable
private fun GroupFailure(failure: MutableState<String?>) {
    failure.value?.let {
        Text(
            ravenText("Не вдалося ($it)", "Не удалось ($it)", "Failed ($it)"),
            modifier = Modifier.padding(horizontal = 18.dp).testTag("group-failure"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** A dialog with an optional text field; its failure shows inside it, as the dialog stays open then. */
@Composable
private fun GroupDialog(
    title: String,
    confirm: String,
    failure: MutableState<String?>,
    onDismiss: () -> Unit,
    field: MutableState<String>? = null,
    fieldLabel: String = "",
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, modifier = Modifier.testTag("group-dialog-confirm")) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ravenText("Скасувати", "Отмена", "Cancel")) } },
        title = { Text(title) },
        text = {
            Column {
                if (field != null) {
                    // Only dialogs given a field draw one; the removal and leave confirmations
                    // pass none.
                    OutlinedTextField(
                        value = field.value,
                        onValueChange = { field.value = it.take(65) },
                        label = { Text(fieldLabel) },
                        singleLine = true,
                        modifier = Modifier.testTag("group-dialog-field"),
                    )
                }
                // The failure sits under the field, so it is visible while the dialog stays open
                // after a failed confirm.
                GroupFailure(failure)
            }
        },
    )
}
