/*
 * Renders a privacy settings screen from a LocalPrivacyState and turns each user choice into a
 * LocalPrivacyAction handed to the suspend onAction callback. The local run helper lets only one
 * action run at a time. It sets busy, launches onAction in the composition's coroutine scope,
 * records failures in a flag and clears busy when done. While busy, the action controls are
 * disabled and a progress bar shows. The screen never changes the policy itself; it only redraws
 * when the caller passes a new state. Sections come in a fixed order: call audience, presence and
 * read-receipt switches, pending call requests, approved callers, contacts that can still be
 * approved or blocked, then blocked peers. PrivacySwitchRow and PrivacyPeerCard supply the shared
 * row and card layouts.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenScreenHeader
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.IncomingCallAudience
import com.taltavex.core.messaging.LocalPrivacyAction
import com.taltavex.core.messaging.LocalPrivacyState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * contacts is used two ways: to look up names for peer ids and to build the approvable list. If
 * two entries share an accountId, both uses keep the first one, because displayName uses
 * firstOrNull and the list uses distinctBy.
 */
@Composable
fun PrivacyControlsScreen(
  state: LocalPrivacyState,
  contacts: List<PrivacyContactUi>,
  onBack: () -> Unit,
  onAction: suspend (LocalPrivacyAction) -> Unit,
) {
  // The scope is tied to this composition, so an action still running when the screen leaves
  // composition is cancelled.
  val scope = rememberCoroutineScope()
  // busy and failed are plain remembered state. They survive recomposition but are reset whenever
  // this composable enters composition again.
  var busy by remember { mutableStateOf(false) }
  var failed by remember { mutableStateOf(false) }
  val policy = state.policy
  // A single flag feeds every radio, switch and peer button. Missing storage makes the whole
  // screen read-only, and a running action locks it until the action finishes.
  val enabled = state.storageAvailable && !busy

  fun run(action: LocalPrivacyAction) {
    // The guard repeats the enabled check inside run itself. A call that arrives while another is
    // in flight, or when storage is missing, is dropped rather than queued.
    if (!state.storageAvailable || busy) return
    busy = true
    // A new attempt clears the previous error, so the warning text disappears as soon as the user
    // tries again.
    failed = false
    scope.launch {
      try {
        onAction(action)
      } catch (exception: CancellationException) {
        throw exception
      } catch (exception: Exception) {
        // Any other exception only raises the warning flag. The action is not retried and the
        // policy shown stays as the caller last supplied it.
        failed = true
      } finally {
        // busy is cleared in finally so the controls unlock after success, failure or cancellation
        // alike.
        busy = false
      }
    }
  }

  // Falls back to the account handle when the contact has no usable name.
  fun displayName(peer: String): String =
    contacts.firstOrNull { it.accountId == peer }?.displayName?.takeIf { it.isNotBlank() } ?: "@$peer"

  Scaffold(
    topBar = {
      RavenScreenHeader(
        title = ravenText("Приватність", "Приватность", "Privacy"),
        subtitle = ravenText(
          "Ти обираєш, хто поруч",
          "Ты выбираешь, кто рядом",
          "Choose who you connect with",
        ),
        modifier = Modifier.statusBarsPadding(),
        navigation = {
          IconButton(onClick = onBack) {
            Icon(
              Icons.AutoMirrored.Filled.ArrowBack,
              contentDescription = ravenText("Назад", "Назад", "Back"),
            )
          }
        },
      )
    },
    containerColor = RavenColors.background,
  ) { padding ->
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(padding),
      contentAlignment = Alignment.TopCenter,
    ) {
      // The max width caps the list on wide screens, and the enclosing Box with TopCenter
      // alignment centres the capped column.
      LazyColumn(
        modifier = Modifier
          .widthIn(max = 760.dp)
          .fillMaxSize()
          .navigationBarsPadding()
          .testTag("privacy-settings"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        item {
          Text(
            text = ravenText("Хто може телефонувати", "Кто может звонить", "Who can call"),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
          )
        }
        // Only the notice is added here. The controls below are still drawn, but enabled keeps
        // them inactive.
        if (!state.storageAvailable) {
          item {
            Text(
              text = ravenText(
                "Локальне сховище недоступне. Детальні налаштування доступні лише для чтення.",
                "Локальное хранилище недоступно. Детальные настройки доступны только для чтения.",
                "Local storage is unavailable. Detailed settings are read-only.",
              ),
              color = RavenColors.muted,
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
        // The warning stays until the next call to run resets failed.
        if (failed) {
          item {
            Text(
              text = ravenText(
                "Не вдалося зберегти зміну. Спробуйте повторити пізніше.",
                "Не удалось сохранить изменение. Попробуйте повторить позже.",
                "Could not save the change. Try again later.",
              ),
              color = RavenColors.warning,
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
        item {
          OutlinedCard(
            colors = CardDefaults.outlinedCardColors(containerColor = RavenColors.surface),
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, RavenColors.border.copy(alpha = 0.7f)),
          ) {
            Column(
              modifier = Modifier.padding(16.dp),
              verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              Text(
                text = ravenText("Хто може телефонувати", "Кто может звонить", "Who can call"),
                fontWeight = FontWeight.SemiBold,
              )
              Text(
                text = ravenText(
                  "Стосується нових вхідних дзвінків.",
                  "Относится к новым входящим звонкам.",
                  "Applies to new incoming calls.",
                ),
                style = MaterialTheme.typography.bodySmall,
              )
              // Radio rows follow the enum's declaration order. Because the when is exhaustive,
              // adding an IncomingCallAudience entry will not compile until it has a label.
              IncomingCallAudience.entries.forEach { audience ->
                val label = when (audience) {
                  IncomingCallAudience.ANYONE -> ravenText(
                    "Усі користувачі RAVEN",
                    "Все пользователи RAVEN",
                    "Anyone on RAVEN",
                  )
                  IncomingCallAudience.APPROVED_CALLERS -> ravenText(
                    "Лише ті, кому я дозволив",
                    "Только те, кому я разрешил",
                    "Only people I approve",
                  )
                  IncomingCallAudience.NOBODY -> ravenText("Ніхто", "Никто", "Nobody")
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                  // Selection comes only from the policy, so the dot does not move on tap. It
                  // moves only when the caller supplies a new state after onAction. If the action
                  // fails, the old choice stays selected.
                  RadioButton(
                    selected = policy.incomingCalls == audience,
                    onClick = { run(LocalPrivacyAction.SetIncomingCalls(audience)) },
                    enabled = enabled,
                    modifier = Modifier.testTag("privacy-incoming-${audience.name}"),
                  )
                  Text(label, modifier = Modifier.weight(1f))
                }
              }
            }
          }
        }
        item {
          OutlinedCard(
            colors = CardDefaults.outlinedCardColors(containerColor = RavenColors.surface),
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, RavenColors.border.copy(alpha = 0.7f)),
          ) {
            Column(
              modifier = Modifier.padding(16.dp),
              verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
              // The trailing lambda gets the switch's proposed value. Tapping an unchecked switch
              // sends SetPresence(true), but the switch shows policy.sharePresence until the state
              // changes.
              PrivacySwitchRow(
                title = ravenText(
                  "Показувати онлайн і останню активність",
                  "Показывать онлайн и последнюю активность",
                  "Share online and last seen",
                ),
                description = ravenText(
                  "Лише вашим співрозмовникам. Якщо немає інтернету, зміна видимості застосовується після підключення. Перевірте налаштування й на інших своїх пристроях.",
                  "Только вашим собеседникам. Без интернета изменение видимости применяется после подключения. Проверьте настройку и на других своих устройствах.",
                  "Only with your contacts. Offline changes take effect after reconnecting. Check this setting on your other devices too.",
                ),
                checked = policy.sharePresence,
                enabled = enabled,
                tag = "privacy-presence",
              ) { run(LocalPrivacyAction.SetPresence(it)) }
              HorizontalDivider()
              PrivacySwitchRow(
                title = ravenText(
                  "Підтвердження прочитання",
                  "Подтверждения прочтения",
                  "Read receipts",
                ),
                description = ravenText(
                  "Надсилати співрозмовнику нові підтвердження, що ви прочитали повідомлення.",
                  "Отправлять собеседнику новые подтверждения, что вы прочитали сообщение.",
                  "Send new confirmations that you have read a message.",
                ),
                checked = policy.shareReadReceipts,
                enabled = enabled,
                tag = "privacy-read-receipts",
              ) { run(LocalPrivacyAction.SetReadReceipts(it)) }
            }
          }
        }

        // The heading and explanation appear only when there are requests. Requests keep the order
        // of pendingCallRequests, while the approved and blocked lists below are sorted.
        if (policy.pendingCallRequests.isNotEmpty()) {
          item {
            Text(
              text = ravenText("Запити на дзвінок", "Запросы на звонок", "Call requests"),
              style = MaterialTheme.typography.titleMedium,
              fontWeight = FontWeight.SemiBold,
            )
          }
          item {
            Text(
              text = ravenText(
                "Якщо незнайомець починає дзвінок, запит з’являється тут. Він не дзвонить, але дає можливість вирішити, хто поруч. Відхилення не видаляє чат.",
                "Если незнакомец начинает звонок, запрос появляется здесь. Он не звонит, но даёт возможность решить, кто рядом. Отклонение не удаляет чат.",
                "If a stranger starts a call, the request appears here. It does not ring your phone, but it gives you a chance to choose who can be near you. Rejecting never deletes the chat.",
              ),
              color = RavenColors.muted,
              style = MaterialTheme.typography.bodySmall,
            )
          }
          // Each key is prefixed with its section name, so a peer id can appear in several
          // sections without key clashes. For example, peer "ana" yields "request:ana" here and
          // "approved:ana" below.
          items(policy.pendingCallRequests, key = { "request:$it" }) { peer ->
            PrivacyPeerCard(displayName(peer), peer) {
              Button(
                onClick = { run(LocalPrivacyAction.ApproveCaller(peer)) },
                enabled = enabled,
                modifier = Modifier.testTag("privacy-approve-$peer"),
              ) {
                Text(
                  ravenText(
                    "Дозволити дзвінки",
                    "Разрешить звонки",
                    "Allow calls",
                  ),
                )
              }
              TextButton(
                onClick = { run(LocalPrivacyAction.DismissRequest(peer)) },
                enabled = enabled,
                modifier = Modifier.testTag("privacy-reject-$peer"),
              ) {
                Text(ravenText("Відхилити", "Отклонить", "Reject"))
              }
            }
          }
        }

        if (policy.approvedCallers.isNotEmpty()) {
          item {
            Text(
              text = ravenText("Дозволені для дзвінків", "Разрешены для звонков", "Allowed to call"),
              style = MaterialTheme.typography.titleMedium,
              fontWeight = FontWeight.SemiBold,
            )
          }
          // Sorting gives a stable alphabetical order whatever order approvedCallers holds. For
          // example, "zed" and "amy" are listed as "amy", then "zed".
          items(policy.approvedCallers.toList().sorted(), key = { "approved:$it" }) { peer ->
            PrivacyPeerCard(displayName(peer), peer) {
              OutlinedButton(
                onClick = { run(LocalPrivacyAction.RevokeCaller(peer)) },
                enabled = enabled,
                modifier = Modifier.testTag("privacy-revoke-$peer"),
              ) {
                Text(ravenText("Заборонити", "Запретить", "Revoke"))
              }
            }
          }
        }

        // The list is built fresh on every composition of the list content. distinctBy keeps the
        // first contact for each accountId, which keeps the keys unique. The filter drops anyone
        // already approved or blocked; people with pending requests are not dropped. For example,
        // contacts a, a, b and c with b approved leave the first a, then c.
        val approvableContacts = contacts
          .distinctBy { it.accountId }
          .filter { it.accountId !in policy.approvedCallers && it.accountId !in policy.blockedPeers }
        if (approvableContacts.isNotEmpty()) {
          item {
            Text(
              text = ravenText("Ваші контакти", "Ваши контакты", "Your contacts"),
              style = MaterialTheme.typography.titleMedium,
              fontWeight = FontWeight.SemiBold,
            )
          }
          // This section computes the name from the contact object directly, with the same
          // blank-or-null fallback to "@accountId" that displayName uses.
          items(approvableContacts, key = { "contact:${it.accountId}" }) { contact ->
            PrivacyPeerCard(
              contact.displayName?.takeIf { it.isNotBlank() } ?: "@${contact.accountId}",
              contact.accountId,
            ) {
              OutlinedButton(
                onClick = { run(LocalPrivacyAction.ApproveCaller(contact.accountId)) },
                enabled = enabled,
                modifier = Modifier.testTag("privacy-approve-contact-${contact.accountId}"),
              ) {
                Text(
                  ravenText(
                    "Дозволити дзвінки",
                    "Разрешить звонки",
                    "Allow calls",
                  ),
                )
              }
              // Blocking sends the BlockPeer action of PeerButtons' Block; a blocked contact moves to Blocked.
              TextButton(
                onClick = { run(LocalPrivacyAction.BlockPeer(contact.accountId)) },
                enabled = enabled,
                modifier = Modifier.testTag("privacy-block-contact-${contact.accountId}"),
              ) {
                Text(ravenText("Заблокувати", "Заблокировать", "Block"))
              }
            }
          }
        }

        // Unlike the other lists, the Blocked heading is always shown, so the section stays
        // visible even when nobody is blocked.
        item {
          Text(text = ravenText("Заблоковані", "Заблокированные", "Blocked"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
        // This placeholder is the section's only content when the set is empty, because items over
        // an empty list adds no rows.
        if (policy.blockedPeers.isEmpty()) {
          item {
            Text(
              text = ravenText("Список порожній.", "Список пуст.", "The list is empty."),
              color = RavenColors.muted,
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
        // Blocked peers are sorted for a stable order, as the approved callers are. Unblocking
        // depends on a new state arriving before the row disappears.
        items(policy.blockedPeers.toList().sorted(), key = { "blocked:$it" }) { peer ->
          PrivacyPeerCard(displayName(peer), peer) {
            TextButton(
              onClick = { run(LocalPrivacyAction.UnblockPeer(peer)) },
              enabled = enabled,
              modifier = Modifier.testTag("privacy-unblock-$peer"),
            ) {
              Text(ravenText("Розблокувати", "Разблокировать", "Unblock"))
            }
          }
        }

        // The indicator is added as the last list item for as long as an action runs.
        if (busy) {
          item {
            LinearProgressIndicator(
              Modifier
                .fillMaxWidth()
                .testTag("privacy-busy"),
            )
          }
        }
      }
    }
  }
}

/**
 * Lays out a title and description beside a Switch. The text column takes the remaining width
 * through weight, so long descriptions wrap while the switch stays at the row's end. onChecked
 * receives the switch's new value unchanged.
 */
@Composable
private fun PrivacySwitchRow(
  title: String,
  description: String,
  checked: Boolean,
  enabled: Boolean,
  tag: String,
  onChecked: (Boolean) -> Unit,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      Text(title, fontWeight = FontWeight.Medium)
      Spacer(Modifier.height(4.dp))
      Text(description, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.width(10.dp))
    Switch(
      checked = checked,
      onCheckedChange = onChecked,
      enabled = enabled,
      modifier = Modifier.testTag(tag),
    )
  }
}

/**
 * Draws one peer as a card with a name line, an optional handle line, and the caller's action
 * buttons below. The outline and surface colours match the settings cards above.
 */
@Composable
internal fun PrivacyPeerCard(
  displayName: String,
  peer: String,
  actions: @Composable () -> Unit,
) {
  OutlinedCard(
    colors = CardDefaults.outlinedCardColors(containerColor = RavenColors.surface),
    modifier = Modifier.fillMaxWidth(),
    border = BorderStroke(1.dp, RavenColors.border.copy(alpha = 0.7f)),
  ) {
    Column(Modifier.padding(14.dp)) {
      Text(displayName, fontWeight = FontWeight.Medium)
      // The handle line is hidden when the name is already the "@peer" fallback, so the handle
      // never shows twice. For example, peer "max" with no name shows "@max" once, while a name of
      // "Max K" shows "Max K" and then "@max".
      if (displayName != "@$peer") {
        Text("@$peer", style = MaterialTheme.typography.bodySmall)
      }
      // FlowRow wraps the buttons onto extra lines when they do not fit the card's width.
      // Arrangement.End keeps each line right-aligned.
      FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
      ) {
        actions()
      }
    }
  }
}
