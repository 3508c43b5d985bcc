package com.taltavex.feature.chat

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taltavex.core.messaging.MessageRetentionSelection
import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.SecureAttachmentService
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

@Composable
fun SecureMediaComposer(
    service: SecureAttachmentService,
    conversationId: String,
    enabled: Boolean,
    retention: MessageRetentionSelection? = null,
    content: (@Composable (SecureMediaComposerBindings) -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val handle = remember(service, conversationId) { service.openDraftUi(conversationId) }
    // key(handle) restarts the collection whenever the handle changes.
    val state = key(handle) { handle.state.collectAsStateWithLifecycle().value }
    // Throws if no ActivityResultRegistryOwner is provided in this composition.
    val registryOwner = checkNotNull(LocalActivityResultRegistryOwner.current)
    val registry = registryOwner.activityResultRegistry
    val picker = remember(handle) {
        MediaPickerOrigin<MediaPickerRequest> { request -> request.handle.available }
    }
    // A fresh key per handle and registry, so a launcher registered for an earlier handle is never
    // reused for this one.
    val contractKey = remember(handle, registry) { "raven-media-${UUID.randomUUID()}" }
    val delegate = remember(handle, registry) { mutableStateOf<ActivityResultLauncher<PickVisualMediaRequest>?>(null) }
    DisposableEffect(handle, registry, contractKey) {
        val launcher = registry.register(
            contractKey,
            ActivityResultContracts.PickVisualMedia()
        ) { uri ->
            val request = picker.consume()
            if (uri != null && request != null) {
                // UNDISPATCHED runs selectFromUri in this result callback until its first
                // suspension, rather than queuing it.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    request.handle.selectFromUri(context, uri)
                }
            }
        }
        delegate.value = launcher
        onDispose {
            picker.clear()
            launcher.unregister()
            // Reset only if no newer registration has already replaced this launcher.
            if (delegate.value === launcher) delegate.value = null
        }
    }
    val mediaBusy = state.busy
    val latestEnabledState = rememberUpdatedState(enabled)
    val latestState = rememberUpdatedState(state)
    val canPick = enabled &&
        handle.available &&
        delegate.value != null &&
        state.phase == PendingMediaDraftStore.Phase.IDLE &&
        state.attachment == null

    // Launches the system picker only while the draft is idle and empty; a failed launch drops the pending request.
    fun pick(type: ActivityResultContracts.PickVisualMedia.VisualMediaType) {
        // Reads the latest enabled flag and state, since this may run from a lambda captured in an
        // earlier composition.
        if (latestEnabledState.value &&
            handle.available &&
            latestState.value.phase == PendingMediaDraftStore.Phase.IDLE &&
            latestState.value.attachment == null
        ) {
            val launcher = delegate.value
            if (launcher != null && picker.capture(MediaPickerRequest(service, handle))) {
                try {
                    launcher.launch(PickVisualMediaRequest(type))
                } catch (_: Exception) {
                    // Drops the pending request and reports the failure, so the draft does not
                    // wait for a result that will never come.
                    picker.clear()
                    handle.selectionFailed()
                }
            }
        }
    }

    val panel = @Composable {
        SecureMediaComposerPanel(
            state = state,
            active = content != null || enabled,
            canPick = canPick,
            onPick = {
                pick(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
            },
            onClear = {
                picker.clear()
                scope.launch {
                    // The pending picker request is already dropped, so a late picker result
                    // cannot refill the draft being cleared.
                    handle.clear(
                        retention = retention,
                        delegate = service.secureDelegate
                    )
                }
            },
            mediaBusy = mediaBusy
        )
    }
    if (content == null) {
        panel()
    } else {
        content(
            SecureMediaComposerBindings(
                canPick,
                { pick(ActivityResultContracts.PickVisualMedia.ImageOnly) },
                { pick(ActivityResultContracts.PickVisualMedia.VideoOnly) },
                panel
            )
        )
    }
}

/**
 * Holds at most one pending picker request and checks it again when the picker result arrives.
 */
private class MediaPickerOrigin<T>(
    private val validate: (T) -> Boolean
) {
    private var pendingOrigin: T? = null

    @Synchronized
    fun capture(origin: T): Boolean {
        // Refuses a request whose handle is unavailable; an accepted request replaces any earlier
        // pending one.
        if (!validate(origin)) return false
        pendingOrigin = origin
        return true
    }

    @Synchronized
    fun consume(): T? {
        val origin = pendingOrigin ?: return null
        // The handle may have become unavailable while the picker was open; then the result is
        // ignored and nothing is selected.
        if (!validate(origin)) {
            return null
        }
        pendingOrigin = null
        return origin
    }

    @Synchronized
    fun clear() {
        pendingOrigin = null
    }
}
