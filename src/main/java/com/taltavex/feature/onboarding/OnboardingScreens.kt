/*
 * Builds the three onboarding screens in Compose: a welcome page with a language picker, a form
 * that validates a display name and a username, and an activation page that runs a suspend
 * activation call with retry. None of them navigates or stores data itself. Each reports outward
 * through callbacks, so the caller owns the chosen language, the entered identity and which screen
 * is shown. CreateIdentityScreen hands the trimmed name and username to onContinue.
 * ActivationScreen treats a null result from its suspend callbacks as success and any string as a
 * message to show. Every screen is laid out through OnboardingPage.
 */
package com.taltavex.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.designsystem.RavenPrimaryButton
import com.taltavex.core.designsystem.ravenText

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.launch

/**
 * Stateless entry screen: the selected language comes in and each choice goes out through
 * onLanguageSelected, so the chips only change once the caller passes a new language back. Its two
 * top-level columns rely on OnboardingPage's default SpaceBetween arrangement. When the screen is
 * taller than the content, the intro sits at the top and the two buttons at the bottom; when it is
 * not, they simply follow each other in the scroll.
 */
@Composable
fun WelcomeScreen(
    language: RavenLanguage,
    onLanguageSelected: (RavenLanguage) -> Unit,
    onCreateId: () -> Unit,
    onExisting: () -> Unit,
) = OnboardingPage {
    Column {
        LanguageSelector(language, onLanguageSelected)
        Spacer(Modifier.height(24.dp))
        Surface(
            Modifier.size(92.dp),
            shape = RoundedCornerShape(24.dp),
            color = RavenColors.elevated,
            border = BorderStroke(1.dp, RavenColors.accent.copy(alpha = .24f))
        ) {
            Icon(
                Icons.Outlined.Shield,
                null,
                Modifier.padding(22.dp),
                tint = RavenColors.accent
            )
        }
        Spacer(Modifier.height(16.dp))
        Text("RAVEN", style = MaterialTheme.typography.labelLarge, color = RavenColors.accent, letterSpacing = 3.sp)
        Spacer(Modifier.height(14.dp))
        Text(
            ravenText("Приватність за задумом.", "Приватность по замыслу.", "Private by design."),
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(10.dp))
        Text(
            ravenText(
                "Повідомлення, голос і відео в одному просторі. Ти обираєш, з ким бути на зв’язку.",
                "Сообщения, голос и видео в одном пространстве. Ты выбираешь, с кем быть на связи.",
                "Messages, voice and video in one space. You choose who you connect with."
            ),
            color = RavenColors.muted,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(24.dp))
        Feature(
            Icons.Outlined.Security,
            ravenText("Наскрізне шифрування", "Сквозное шифрование", "End-to-end encrypted"),
            ravenText(
                "Вміст має залишатися лише між кінцевими пристроями.",
                "Содержимое должно оставаться только между конечными устройствами.",
                "Content is designed to stay between endpoints."
            )
        )
        Feature(
            Icons.Outlined.Fingerprint,
            ravenText("Довіра під контролем", "Доверие под контролем", "Trust you control"),
            ravenText(
                "Контакти й пристрої мають явний стан довіри.",
                "У контактов и устройств есть явный статус доверия.",
                "Contacts and devices have explicit trust state."
            )
        )
        Feature(
            Icons.Outlined.VisibilityOff,
            ravenText("Мінімум даних на сервері", "Минимум данных на сервере", "Minimal server knowledge"),
            ravenText(
                "Сервер не має ключів для розшифрування.",
                "У сервера нет ключей для расшифровки.",
                "The server layer is not the decryption authority."
            )
        )
    }
    // Action group; onCreateId and onExisting are invoked directly, with no state kept here.
    Column {
        RavenPrimaryButton(
            ravenText(
                "СТВОРИТИ ЗАХИЩЕНИЙ ID",
                "СОЗДАТЬ ЗАЩИЩЁННЫЙ ID",
                "CREATE SECURE ID"
            ), onCreateId, Modifier.fillMaxWidth()
        )
        TextButton(onExisting, Modifier.fillMaxWidth()) {
            Text(ravenText("Я маю ID Raven", "У меня есть ID Raven", "I have a Raven ID"))
        }
    }
}

/**
 * Shows one FilterChip per RavenLanguage entry and marks as selected the one equal to language.
 * Clicking only reports the option through the callback, even when that option is already
 * selected.
 */
@Composable
private fun LanguageSelector(
    language: RavenLanguage,
    onLanguageSelected: (RavenLanguage) -> Unit,
) {
    Column {
        Text(
            ravenText("Мова", "Язык", "Language"),
            color = RavenColors.muted,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) splits the row width equally among the chips, and maxLines = 1 keeps a
            // long label from wrapping onto a second line.
            RavenLanguage.entries.forEach { option ->
                FilterChip(
                    selected = option == language,
                    onClick = { onLanguageSelected(option) },
                    label = { Text(option.label, maxLines = 1) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * One icon-and-text row of the welcome list; every icon tile has the same fixed 46dp size and 14dp
 * gap, so titles line up across rows.
 */
@Composable
private fun Feature(icon: ImageVector, title: String, text: String) = Row(
    Modifier
        .fillMaxWidth()
        .padding(vertical = 12.dp)
) {
    Surface(
        Modifier.size(46.dp),
        shape = RoundedCornerShape(14.dp),
        color = RavenColors.elevated
    ) {
        Box(contentAlignment = Alignment.Center) { Icon(icon, null, tint = RavenColors.accent) }
    }
    Spacer(Modifier.width(14.dp))
    Column {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(3.dp))
        Text(text, color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Identity form. The initial values seed saveable state only on first composition, and that state
 * survives recreation, so later changes to initialName or initialUsername do not overwrite what
 * the user typed. Validity is recomputed from the state on every recomposition and gates the
 * Continue button.
 */
@Composable
fun CreateIdentityScreen(
    initialName: String,
    initialUsername: String,
    onContinue: (String, String) -> Unit,
) {
    var rawName by rememberSaveable { mutableStateOf(initialName) }
    var rawUsername by rememberSaveable { mutableStateOf(initialUsername) }
    val username = rawUsername
    // matches requires the whole string to fit, so the username must be 3 to 64 characters from
    // a-z, 0-9 and underscore; "ab" fails on length and "a.b" fails on the dot.
    val usernameValid = username.matches(Regex("[a-z0-9_]{3,64}"))
    // The limit is on UTF-8 bytes of the trimmed name, not on characters. 100 Latin letters are
    // 100 bytes and valid, while 65 Cyrillic letters are 130 bytes and invalid even though the
    // field accepts up to 128 characters. A name of only spaces trims to 0 bytes and is also
    // invalid.
    val nameValid = rawName.trim().encodeToByteArray().size in 1..128
    OnboardingPage {
        Column {
            Text(
                ravenText("Створити Secure ID", "Создать Secure ID", "Create Secure ID"),
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                ravenText(
                    "Ім’я користувача буде публічним. Криптографічна особа буде прив’язана до цього пристрою.",
                    "Имя пользователя будет публичным. Криптографическая личность будет привязана к этому устройству.",
                    "Your username is public-facing. Cryptographic identity will be bound to this device."
                ), color = RavenColors.muted
            )
            Spacer(Modifier.height(28.dp))
            // take(128) silently drops characters typed or pasted past 128, which is the most the
            // byte check could ever allow. The error only shows once something has been typed, so
            // an empty field does not start out red.
            OutlinedTextField(
                rawName,
                { rawName = it.take(128) },
                Modifier.fillMaxWidth(),
                label = {
                    Text(
                        ravenText(
                            "Відображуване ім’я",
                            "Отображаемое имя",
                            "Display name"
                        )
                    )
                },
                supportingText = { if (rawName.isNotEmpty() && !nameValid) Text(ravenText("Скоротіть ім’я", "Сократите имя", "Please shorten your name")) },
                isError = rawName.isNotEmpty() && !nameValid,
                singleLine = true,
                shape = RoundedCornerShape(18.dp)
            )
            Spacer(Modifier.height(14.dp))
            // Input is normalised on every edit: "  @Alice_1 " becomes "alice_1". Kotlin's
            // lowercase() is locale-independent, so letters map the same way on every device.
            // Anything still outside the regex, such as a hyphen, stays in the field and marks it
            // as an error. The @ prefix is display only and never part of the value.
            OutlinedTextField(
                rawUsername,
                { rawUsername = it.trim().removePrefix("@").lowercase().take(64) },
                Modifier.fillMaxWidth(),
                label = { Text("Username") },
                prefix = { Text("@") },
                supportingText = {
                    Text(
                        ravenText(
                            "3–64 символи: a-z, 0-9, underscore. Повідомлення не надійде, якщо username змінили.",
                            "3–64 символа: a-z, 0-9, underscore. Сообщение не придёт, если username сменили.",
                            "3-64 characters: a-z, 0-9 and underscore. Do not proceed if the username changed."
                        )
                    )
                },
                isError = rawUsername.isNotEmpty() && !usernameValid,
                singleLine = true,
                shape = RoundedCornerShape(18.dp)
            )
            Spacer(Modifier.height(22.dp))
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = RavenColors.accentContainer.copy(alpha = .6f),
                border = BorderStroke(1.dp, RavenColors.accent.copy(alpha = .16f))
            ) {
                Text(
                    ravenText(
                        "Після натискання Raven створить приватний ключ у Android Keystore та відкриє вхідне з’єднання. Публічні дані Secure ID надійдуть після активації сервера.",
                        "После нажатия Raven создаст приватный ключ в Android Keystore и откроет входящее соединение. Публичные данные Secure ID поступят после активации сервера.",
                        "After continuing, Raven generates your private key in Android Keystore and opens an inbound connection. A Secure ID arrives after server activation."
                    ),
                    Modifier.padding(14.dp),
                    color = RavenColors.accent,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Disabled until both checks pass. The values passed on are trimmed again: this leaves the
        // username unchanged, since it was already trimmed on input, and removes spaces around the
        // display name.
        RavenPrimaryButton(
            ravenText("ПРОДОВЖИТИ", "ПРОДОЛЖИТЬ", "CONTINUE"),
            { onContinue(rawName.trim(), rawUsername.trim()) },
            Modifier.fillMaxWidth(),
            enabled = nameValid && usernameValid
        )
    }
}

/**
 * Runs onActivate as soon as the screen enters composition and again on each retry; a null result
 * calls onActivated, and a string is shown as the error. While an error is displayed, the user can
 * retry, resume an earlier registration through onResumePreviousRegistration if it is given, or go
 * back with onEditIdentity. State is held with remember rather than rememberSaveable, so
 * recreating the screen starts a fresh activation from attempt 0.
 */
@Composable
fun ActivationScreen(
    onActivate: suspend () -> String?,
    onActivated: () -> Unit,
    onEditIdentity: () -> Unit = {},
    onResumePreviousRegistration: (suspend () -> String?)? = null,
) {
    // null means activation is in progress and the spinner is shown; a non-null value switches the
    // page to the error view.
    val error = remember { mutableStateOf<String?>(null) }
    // Used only as the key of the effect below; incrementing it is how both the retry and the
    // resume paths restart activation.
    val attempt = remember { mutableIntStateOf(0) }
    // True while a resume call runs. It disables every button in the error view, so a retry, a
    // second resume or leaving to edit cannot overlap it.
    val resumingPreviousAttempt = remember { mutableStateOf(false) }
    // Scope tied to this composition, so a resume still in flight is cancelled when the screen
    // leaves.
    val activationScope = rememberCoroutineScope()
    // Resolved during composition so the coroutine's catch blocks can use it without calling
    // ravenText.
    val restoreFailedMessage = ravenText(
        "Не вдалося відновити попередню спробу. Повторіть.",
        "Не удалось восстановить предыдущую попытку. Повторите.",
        "Could not restore the previous attempt. Please retry.",
    )
    // Keyed on attempt, so a new value cancels any running call and starts a new one. Clearing the
    // error first brings back the spinner while onActivate runs.
    LaunchedEffect(attempt.intValue) {
        error.value = null
        val failure = onActivate()
        if (failure == null) onActivated() else error.value = failure
    }
    OnboardingPage(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Surface(Modifier.size(92.dp), shape = RoundedCornerShape(24.dp), color = RavenColors.elevated) {
            Icon(
                Icons.Outlined.Shield,
                null,
                Modifier.padding(22.dp),
                tint = RavenColors.accent
            )
        }
        Spacer(Modifier.height(28.dp))
        Text(
            ravenText(
                "Створюємо захищений ID",
                "Создаём защищённый ID",
                "Creating your Secure ID"
            ),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(12.dp))
        // Read once into a local so the branch and the Text below see the same value.
        val message = error.value
        if (message == null) {
            CircularProgressIndicator(color = RavenColors.accent)
            Spacer(Modifier.height(14.dp))
            Text(
                ravenText(
                    "RAVEN автоматично підключає цей пристрій. Жодних кодів адміністратора.",
                    "RAVEN автоматически подключает это устройство. Никаких кодов администратора.",
                    "RAVEN is securely connecting this device. No administrator code is required.",
                ),
                color = RavenColors.muted,
            )
        } else {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = RavenColors.critical.copy(alpha = .08f)
            ) {
                Text(
                    message,
                    Modifier.padding(16.dp),
                    color = RavenColors.critical
                )
            }
            Spacer(Modifier.height(18.dp))
            // Incrementing attempt restarts the effect above, which clears the error and runs
            // onActivate again. The guard mirrors enabled, so no retry starts while a resume runs.
            RavenPrimaryButton(
                ravenText(
                    "СПРОБУВАТИ ЩЕ РАЗ",
                    "ПОПРОБОВАТЬ ЕЩЁ РАЗ",
                    "TRY AGAIN",
                ),
                { if (!resumingPreviousAttempt.value) attempt.intValue++ },
                Modifier.fillMaxWidth(),
                enabled = !resumingPreviousAttempt.value,
            )
            if (onResumePreviousRegistration != null) {
                TextButton(
                    onClick = {
                        if (!resumingPreviousAttempt.value) {
                            // If the resume returns null, the counter is bumped so activation runs
                            // again through the effect; if it returns a message, the error view
                            // stays with the new text. The error stays non-null while the call
                            // runs, so this view and its small spinner remain visible.
                            activationScope.launch {
                                resumingPreviousAttempt.value = true
                                try {
                                    val restoreError = onResumePreviousRegistration()
                                    if (restoreError == null) {
                                        attempt.intValue++
                                    } else {
                                        error.value = restoreError
                                    }
                                } catch (cancellation: CancellationException) {
                                    // Rethrown so that cancellation, when the screen leaves, ends
                                    // the coroutine instead of being reported as a restore
                                    // failure.
                                    throw cancellation
                                } catch (ignored: Exception) {
                                    // Any other Exception or Error thrown by the callback is
                                    // replaced by the fixed restore message.
                                    error.value = restoreFailedMessage
                                } catch (ignored: Error) {
                                    error.value = restoreFailedMessage
                                } finally {
                                    // Reset on every exit path, including cancellation, so the
                                    // buttons are enabled again.
                                    resumingPreviousAttempt.value = false
                                }
                            }
                        }
                    },
                    enabled = !resumingPreviousAttempt.value,
                ) {
                    Text(
                        ravenText(
                            "ВІДНОВИТИ ПОПЕРЕДНЮ СПРОБУ",
                            "ВОССТАНОВИТЬ ПРЕДЫДУЩУЮ ПОПЫТКУ",
                            "RESUME PREVIOUS ATTEMPT",
                        ),
                    )
                }
                if (resumingPreviousAttempt.value) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            }
            // Also disabled during a resume, so onEditIdentity cannot be invoked while the resume
            // call is still running.
            TextButton(
                onEditIdentity,
                enabled = !resumingPreviousAttempt.value,
            ) {
                Text(
                    ravenText(
                        "ЗМІНИТИ IDENTITY",
                        "ИЗМЕНИТЬ IDENTITY",
                        "EDIT IDENTITY",
                    ),
                )
            }
        }
    }
}

/**
 * Shared frame for every onboarding screen: fills the window with the background colour and keeps
 * the content clear of system bars and the on-screen keyboard. Those paddings come before
 * BoxWithConstraints measures, so maxHeight is the space left after them.
 */
@Composable
private fun OnboardingPage(
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    verticalArrangement: Arrangement.Vertical = Arrangement.SpaceBetween,
    content: @Composable ColumnScope.() -> Unit,
) = BoxWithConstraints(
    Modifier
        .fillMaxSize()
        .background(RavenColors.background)
        .systemBarsPadding()
        .imePadding()
) {
    // Modifier order matters. widthIn before fillMaxWidth caps the width, so on an 800dp-wide
    // screen the column is 560dp and TopCenter leaves 120dp on each side. heightIn comes after
    // verticalScroll because the scroll gives its child unbounded height. padding comes last, so
    // the 24dp sits inside both limits, leaving 512dp for content in that example.
    Column(
        Modifier
            .align(Alignment.TopCenter)
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            // At least the viewport height, so the vertical arrangement can spread the content.
            .heightIn(min = maxHeight)
            .padding(24.dp),
        verticalArrangement = verticalArrangement,
        horizontalAlignment = horizontalAlignment,
    ) {
        // Children are placed by the caller's arrangement and alignment: SpaceBetween by default,
        // for split top and bottom groups, and Center for the activation page.
        content()
    }
}
