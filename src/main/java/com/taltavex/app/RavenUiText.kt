/*
 * Holds the call and message text that users see, in Ukrainian and English, and returns the one
 * that fits a RavenLanguage. Each enum constant stores both translations, and text picks one of
 * them. The companion helpers first choose a constant from a message count, a CallEndReason, a
 * CallUiFailure kind or a backend code string, and then call text on it. Where the code builds a
 * string instead of looking one up, the code or count is appended to a translated prefix. These
 * cases are a message count, or a code that the start or control tables do not list.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallEndReason
import com.taltavex.core.designsystem.RavenLanguage

/**
 * Each constant keeps its Ukrainian and English strings in private fields. Callers can reach them
 * only through text, so every lookup goes through the language switch there.
 */
internal enum class RavenUiText(private val uk: String, private val en: String) {
    MESSAGE_CHANNEL("Захищені повідомлення", "Secure messages"),
    MESSAGE_CHANNEL_DESCRIPTION("Нові захищені повідомлення RAVEN", "New secure RAVEN messages"),
    MESSAGE_SINGLE("Нове захищене повідомлення", "New secure message"),
    /**
     * Ends in a colon and a space because messageBody appends the count directly after this
     * prefix, with no separator of its own.
     */
    MESSAGE_MULTIPLE("Нових захищених повідомлень: ", "New secure messages: "),
    INCOMING_CHANNEL("Вхідні дзвінки", "Incoming calls"),
    CALL_CHANNEL("Дзвінки", "Calls"),
    INCOMING_VIDEO_NOTIFICATION("Вхідний відеодзвінок RAVEN", "Incoming RAVEN video call"),
    INCOMING_AUDIO_NOTIFICATION("Вхідний голосовий дзвінок RAVEN", "Incoming RAVEN audio call"),
    OPEN_TO_ANSWER("Відкрийте RAVEN, щоб відповісти", "Open RAVEN to answer"),
    ONGOING_VIDEO_NOTIFICATION("Відеодзвінок RAVEN", "RAVEN video call"),
    ONGOING_AUDIO_NOTIFICATION("Голосовий дзвінок RAVEN", "RAVEN audio call"),
    CALL_IN_PROGRESS("Триває дзвінок — торкніться, щоб повернутися", "Call in progress — tap to return"),
    END_CALL("Завершити дзвінок", "End call"),
    INVITE_PARTICIPANT("Запросити учасника", "Invite participant"),
    RESUME("Продовжити", "Resume"),
    INCOMING_VIDEO("Вхідний захищений відеодзвінок", "Incoming secure video call"),
    INCOMING_AUDIO("Вхідний захищений дзвінок", "Incoming secure call"),
    /**
     * The two halves of each translation are joined with plus, so each is still a single string
     * constant.
     */
    INCOMING_EXPLANATION(
        "Пристрій абонента автентифіковано та допущено локальною перевіркою довіри. " +
            "Медіа залишаються закритими, доки не активовано наскрізне шифрування.",
        "The caller device was authenticated and admitted by the local trust gate. " +
            "Media stays closed until end-to-end media encryption is active."
    ),
    ACCEPT("Відповісти", "Accept"),
    DECLINE("Відхилити", "Decline"),
    CALLING("Виклик…", "Calling…"),
    RINGING("Очікування відповіді…", "Ringing…"),
    NEGOTIATING("Встановлення з’єднання через ретранслятор…", "Establishing relay transport…"),
    SECURING_MEDIA("Увімкнення наскрізного шифрування медіа…", "Securing media end-to-end…"),
    MEDIA_ACTIVE("Наскрізне шифрування медіа активне", "Media E2EE active"),
    SECURE_CALL("Захищений дзвінок", "Secure call"),
    LOCAL_TEST_BUILD("Локальна тестова збірка", "Local test build"),
    UNMUTE("Увімкнути мікрофон", "Unmute"),
    MUTE("Вимкнути мікрофон", "Mute"),
    PRIVATE_AUDIO("Телефон / гарнітура", "Earpiece / headset"),
    SPEAKER("Гучномовець", "Speaker"),
    SWITCH_CAMERA("Перемкнути камеру", "Switch camera"),
    CHANGING_CAMERA("Перемикання…", "Switching…"),
    FRONT_CAMERA("Передня камера", "Front camera"),
    REAR_CAMERA("Задня камера", "Rear camera"),
    /**
     * Also returned for the CAMERA_UNAVAILABLE failure kind, so this text serves both the in-call
     * camera switch and failure reporting.
     */
    CAMERA_UNAVAILABLE("Не вдалося перемкнути камеру. Спробуйте ще раз.", "Could not switch camera. Try again."),
    END("Завершити", "End"),
    DISMISS("Закрити", "Dismiss"),
    OK("Гаразд", "OK"),
    IDENTITY_VERIFIED("Особу ПЕРЕВІРЕНО • локальна довіра M4 до точного набору пристроїв", "Identity VERIFIED • local M4 exact-device trust"),
    IDENTITY_UNVERIFIED("Особу НЕ ПЕРЕВІРЕНО • медіа можуть шифруватися без перевірки особи", "Identity UNVERIFIED • media can be encrypted without identity verification"),
    IDENTITY_KEY_CHANGED("КЛЮЧ ОСОБИ ЗМІНЕНО • потрібна перевірка безпеки", "Identity KEY CHANGED • security verification required"),
    IDENTITY_UNAVAILABLE("Стан довіри до особи недоступний", "Identity trust unavailable"),
    SECURE_CALL_STOPPED("Захищений дзвінок зупинено", "Secure call stopped"),
    CALL_ENDED("Дзвінок завершено", "Call ended"),
    END_SECURITY_CHANGED("Особа співрозмовника або допущений набір пристроїв змінилися. RAVEN завершив дзвінок замість зниження захисту.", "The peer identity or admitted device set changed. RAVEN terminated the call instead of downgrading security."),
    END_MEDIA_FAILED("Не вдалося активувати наскрізне шифрування медіа. RAVEN не перейшов на шифрування лише транспортного з’єднання.", "End-to-end media encryption could not be activated. RAVEN did not fall back to transport-only encryption."),
    END_TRANSPORT_FAILED("З’єднання через ретранслятор/WebRTC втрачено, дзвінок закрито.", "The relay/WebRTC transport failed and the call was closed."),
    END_REJECTED("Дзвінок відхилено.", "The call was declined."),
    END_REMOTE("Співрозмовник завершив дзвінок.", "The other participant ended the call."),
    END_LOCAL("Ви завершили дзвінок.", "You ended the call."),
    END_TIMEOUT("Час очікування захищеного дзвінка минув.", "The secure call timed out."),
    /**
     * Chosen by endReason for CallEndReason.LOCAL_STORAGE_FAILED. The similar
     * CONTROL_STORAGE_FAILED is used only for the control failure codes.
     */
    END_STORAGE_FAILED("Медіа дзвінка зупинено, але RAVEN не зміг зберегти його завершення. Сповіщення про завершення не надіслано. Перед повторною спробою перевірте вільне місце.", "Call media stopped, but RAVEN could not save that the call ended. No end-call notification was sent. Check available storage before trying again."),
    /**
     * Returned when endReason receives a null reason, so a call that ended with no known reason
     * still gets a message.
     */
    END_GENERIC("Дзвінок завершено.", "The call ended."),
    STATE_UNAVAILABLE("Стан дзвінка недоступний.", "Call state is unavailable."),
    CALLS_UNAVAILABLE("Захищені дзвінки недоступні.", "Secure calls are unavailable."),
    /**
     * Reached in two ways: from the ALREADY_IN_PROGRESS failure kind, and from the start code
     * CALL_ALREADY_IN_PROGRESS.
     */
    ALREADY_IN_PROGRESS("Інший дзвінок уже триває.", "Another call is already in progress."),
    SETUP_FAILED("Не вдалося налаштувати захищений дзвінок.", "Secure call setup failed."),
    ACCEPT_FAILED("Не вдалося безпечно прийняти вхідний дзвінок.", "Incoming call could not be accepted securely."),
    REJECT_FAILED("Не вдалося коректно відхилити вхідний дзвінок.", "Incoming call could not be rejected cleanly."),
    HANGUP_FAILED("Не вдалося завершити дзвінок.", "Call teardown failed."),
    RESET_FAILED("Не вдалося скинути стан дзвінка.", "Call state could not be reset."),
    PERMISSIONS_REQUIRED("Для дзвінків потрібен доступ до мікрофона, а для відео — також до камери. Дзвінок не розпочато.", "Microphone permission is required for calls; video calls also need camera permission. No call was started."),
    MICROPHONE_UNAVAILABLE("Керування мікрофоном для цього дзвінка вже недоступне.", "The microphone control is no longer available for this call."),
    AUDIO_OUTPUT_UNAVAILABLE("Обраний аудіовихід недоступний.", "The requested audio output is unavailable."),
    RELAY_UNAVAILABLE("Сервіс ретрансляції дзвінків недоступний. Перевірте з’єднання та спробуйте ще раз.", "The call relay service is unavailable. Check the connection and try again."),
    VERIFY_CONTACT("Ключ безпеки контакту змінився. Перевірте контакт перед дзвінком.", "The contact security key changed. Verify the contact before calling."),
    TRUST_CHANGED_SETUP("Стан безпеки контакту змінився під час налаштування. Перевірте контакт перед новим дзвінком.", "The contact security state changed during setup. Verify the contact before calling again."),
    NO_ACTIVE_DEVICES("Для цього контакту немає активного захищеного пристрою.", "No active secure device is available for this contact."),
    PREPARATION_IN_PROGRESS("Налаштування захищеного дзвінка вже триває. Зачекайте.", "Secure call setup is already in progress. Please wait."),
    START_STALE("Це налаштування дзвінка вже неактивне. Поверніться до поточного дзвінка або розпочніть новий.", "That call setup is no longer active. Return to the current call or start a new one."),
    RUNTIME_CLOSED("Сервіс дзвінків закрито. Відкрийте RAVEN знову, щоб повторити спробу.", "The call service is closed. Reopen RAVEN to try again."),
    /**
     * Shared by startFailure and controlFailure for CALL_LOCAL_TERMINAL, so the wording is the
     * same whichever path reports it.
     */
    LOCAL_TERMINAL("Цей вхідний дзвінок уже завершено. Зачекайте на новий.", "This incoming call was already ended. Wait for a new call."),
    START_STORAGE_FAILED("RAVEN не зміг безпечно прочитати або зберегти стан дзвінка. Перевірте вільне місце та спробуйте ще раз.", "RAVEN could not safely read or save the call state. Check available storage and try again."),
    /**
     * Used only as the prefix for start codes that startFailure does not list. The raw code is
     * appended to it in parentheses.
     */
    START_BLOCKED("Захищений дзвінок заблоковано", "Secure call was blocked"),
    TRUST_CHANGED_CONTROL("Стан безпеки контакту змінився. RAVEN зупинив налаштування дзвінка.", "The contact security state changed. RAVEN stopped call setup."),
    CONTROL_STALE("Ця дія дзвінка вже неактивна. Поверніться до поточного дзвінка.", "That call action is no longer active. Return to the current call."),
    CONTROL_STORAGE_FAILED("RAVEN не зміг зберегти завершення дзвінка. Сповіщення про завершення не надіслано. Перед повторною спробою перевірте вільне місце.", "RAVEN could not save that the call ended. The end-call notification was not sent. Check available storage before trying again."),
    /**
     * Used only as the prefix for control codes that controlFailure does not list. It takes the
     * same parenthesised code suffix as START_BLOCKED.
     */
    CONTROL_FAILED("Не вдалося виконати дію захищеного дзвінка", "Secure call action failed");

    /**
     * Russian and English both return the English string, and only Ukrainian returns the Ukrainian
     * one. The when is an exhaustive expression over the enum, so adding a RavenLanguage value
     * stops compilation here until it is mapped.
     */
    fun text(language: RavenLanguage): String =
        when (language) {
            RavenLanguage.UKRAINIAN -> uk
            RavenLanguage.RUSSIAN, RavenLanguage.ENGLISH -> en
        }

    companion object {
        /**
         * Only a count of exactly 1 gets the singular text. Every other value, including 0 and
         * negatives, gets the plural prefix with the number appended. For example, a count of 3 in
         * English gives "New secure messages: 3".
         */
        fun messageBody(language: RavenLanguage, count: Int): String =
            if (count == 1) MESSAGE_SINGLE.text(language)
            else MESSAGE_MULTIPLE.text(language) + count

        /**
         * The constant is chosen first and text is applied once to the result of the when. Null
         * maps to END_GENERIC. Because this when must cover every CallEndReason, a new reason
         * fails compilation until it is given a text.
         */
        fun endReason(reason: CallEndReason?, language: RavenLanguage): String =
            when (reason) {
                CallEndReason.SECURITY_CHANGED -> END_SECURITY_CHANGED
                CallEndReason.MEDIA_SECURITY_FAILED -> END_MEDIA_FAILED
                CallEndReason.TRANSPORT_FAILED -> END_TRANSPORT_FAILED
                CallEndReason.REJECTED -> END_REJECTED
                CallEndReason.REMOTE_HANGUP -> END_REMOTE
                CallEndReason.LOCAL_HANGUP -> END_LOCAL
                CallEndReason.TIMEOUT -> END_TIMEOUT
                CallEndReason.LOCAL_STORAGE_FAILED -> END_STORAGE_FAILED
                null -> END_GENERIC
            }.text(language)

        /**
         * Only START_CODE and CONTROL_CODE read failure.code. A null code is passed on as an empty
         * string, which matches none of the listed codes and so takes the fallback branch. Every
         * other kind maps straight to the constant with the same name.
         */
        fun failure(failure: CallUiFailure, language: RavenLanguage): String =
            when (failure.kind) {
                CallUiFailureKind.START_CODE -> startFailure(failure.code.orEmpty(), language)
                CallUiFailureKind.CONTROL_CODE -> controlFailure(failure.code.orEmpty(), language)
                CallUiFailureKind.STATE_UNAVAILABLE -> STATE_UNAVAILABLE.text(language)
                CallUiFailureKind.CALLS_UNAVAILABLE -> CALLS_UNAVAILABLE.text(language)
                CallUiFailureKind.ALREADY_IN_PROGRESS -> ALREADY_IN_PROGRESS.text(language)
                CallUiFailureKind.SETUP_FAILED -> SETUP_FAILED.text(language)
                CallUiFailureKind.ACCEPT_FAILED -> ACCEPT_FAILED.text(language)
                CallUiFailureKind.REJECT_FAILED -> REJECT_FAILED.text(language)
                CallUiFailureKind.HANGUP_FAILED -> HANGUP_FAILED.text(language)
                CallUiFailureKind.RESET_FAILED -> RESET_FAILED.text(language)
                CallUiFailureKind.PERMISSIONS_REQUIRED -> PERMISSIONS_REQUIRED.text(language)
                CallUiFailureKind.MICROPHONE_UNAVAILABLE -> MICROPHONE_UNAVAILABLE.text(language)
                CallUiFailureKind.CAMERA_UNAVAILABLE -> CAMERA_UNAVAILABLE.text(language)
                CallUiFailureKind.AUDIO_OUTPUT_UNAVAILABLE -> AUDIO_OUTPUT_UNAVAILABLE.text(language)
            }

        /**
         * Maps a backend start code to a message. Several codes can share one message: all four
         * TURN credential codes become RELAY_UNAVAILABLE, and each paired stale, peer-change or
         * storage code shares one text. Matching is by exact string, so a code that differs in
         * case or spelling takes the fallback.
         */
        private fun startFailure(code: String, language: RavenLanguage): String {
            // The else branch returns from the function from inside the when, so text is never
            // called on key for an unlisted code. For example, code "ABC" in English gives "Secure
            // call was blocked (ABC)."
            val key = when (code) {
                "TURN_CREDENTIAL_BACKEND_UNAVAILABLE",
                "TURN_CREDENTIAL_REQUEST_TIMEOUT",
                "TURN_CREDENTIAL_NETWORK_IO",
                "TURN_CREDENTIAL_NETWORK_FAILED" -> RELAY_UNAVAILABLE
                "RECIPIENT_VERIFICATION_REQUIRED" -> VERIFY_CONTACT
                "CALL_PREPARATION_IN_PROGRESS" -> PREPARATION_IN_PROGRESS
                "CALL_ALREADY_IN_PROGRESS" -> ALREADY_IN_PROGRESS
                "NO_ACTIVE_PEER_DEVICES" -> NO_ACTIVE_DEVICES
                "CALL_PEER_DEVICE_SET_CHANGED", "CALL_PEER_TRUST_DOWNGRADED" -> TRUST_CHANGED_SETUP
                "CALL_PREPARATION_STALE", "CALL_OPERATION_STALE" -> START_STALE
                "CALL_LOCAL_TERMINAL" -> LOCAL_TERMINAL
                "CALL_TERMINAL_READ_FAILED", "CALL_TERMINAL_COMMIT_FAILED" -> START_STORAGE_FAILED
                "CALL_RUNTIME_CLOSED" -> RUNTIME_CLOSED
                else -> return START_BLOCKED.text(language) + " ($code)."
            }
            // Reached only when the code matched a listed entry, so key is always one of the
            // mapped constants here.
            return key.text(language)
        }

        /**
         * Covers fewer codes than startFailure. TURN credential codes,
         * RECIPIENT_VERIFICATION_REQUIRED, CALL_ALREADY_IN_PROGRESS and NO_ACTIVE_PEER_DEVICES
         * fall through to the CONTROL_FAILED fallback here. Peer-change and storage codes get
         * control wording (TRUST_CHANGED_CONTROL, CONTROL_STORAGE_FAILED) instead of the setup
         * wording.
         */
        private fun controlFailure(code: String, language: RavenLanguage): String {
            // Like startFailure, the else branch returns the prefix plus the parenthesised code
            // straight away. For example, "ABC" in English gives "Secure call action failed
            // (ABC)."
            val key = when (code) {
                "CALL_PREPARATION_IN_PROGRESS" -> PREPARATION_IN_PROGRESS
                "CALL_PEER_DEVICE_SET_CHANGED", "CALL_PEER_TRUST_DOWNGRADED" -> TRUST_CHANGED_CONTROL
                "CALL_PREPARATION_STALE", "CALL_OPERATION_STALE" -> CONTROL_STALE
                "CALL_TERMINAL_READ_FAILED", "CALL_TERMINAL_COMMIT_FAILED" -> CONTROL_STORAGE_FAILED
                "CALL_LOCAL_TERMINAL" -> LOCAL_TERMINAL
                "CALL_RUNTIME_CLOSED" -> RUNTIME_CLOSED
                else -> return CONTROL_FAILED.text(language) + " ($code)."
            }
            // Only listed control codes get here, so the result is always a translated constant
            // with no code appended.
            return key.text(language)
        }
    }
}
