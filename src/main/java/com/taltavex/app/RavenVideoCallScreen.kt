/*
 * Draws a full-screen video call: the remote video, or an avatar when media is hidden, fills the
 * background under a gradient scrim, and a column on top holds a header card, a flexible middle
 * area and a bottom control bar. All call state comes from the model, and the screen only reports
 * taps through callbacks without changing the model itself. The local preview sits in the header
 * row when the screen is wider than tall, and otherwise in the top-right of the middle area. A
 * window helper clears text input and forces light system-bar icons while the screen is composed,
 * then restores the earlier icon look. Tapping the trust chip opens a dialog whose visibility is
 * local state.
 */
package com.taltavex.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.taltavex.core.designsystem.LocalRavenLanguage
import com.taltavex.core.designsystem.RavenAvatar
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

/**
 * Passing null for onAddParticipant or onResume hides that button entirely. The remoteVideo and
 * localVideo slots are composed only while model.mediaVisible is true; otherwise an avatar
 * replaces the remote video and no preview is drawn.
 */
@Composable
fun RavenVideoCallScreen(
    model: RavenVideoCallScreenModel,
    onHangup: () -> Unit,
    onMicrophone: () -> Unit,
    onCamera: () -> Unit,
    onAudioRoute: () -> Unit,
    onAddParticipant: (() -> Unit)? = null,
    onResume: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    remoteVideo: @Composable BoxScope.() -> Unit = {},
    localVideo: @Composable BoxScope.() -> Unit = {}
) {
    // Installs the keyboard-dismissal and system-bar effects for as long as this screen stays in
    // composition.
    VideoCallWindowPresentation()
    val language = LocalRavenLanguage.current
    // Keyed on peerName and trustDetails, so the dialog state resets to closed when either
    // changes, for example when the peer changes. A change to trustLabel alone keeps the current
    // state.
    var trustDetailsVisible by remember(model.peerName, model.trustDetails) { mutableStateOf(false) }
    // White is used because every foreground element sits on dark video, a dark scrim or
    // translucent black cards.
    val contentColor = Color.White

    // The constraints of this box give maxWidth and maxHeight, and the adaptive sizes below are
    // derived from them.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(RavenColors.background)
            .testTag("video-call-screen")
    ) {
        // The header card may take 38% of the screen height but never less than 100dp. An
        // 800dp-tall screen gives 304dp; a 200dp-tall one gives 76dp, which is raised to 100dp.
        val adaptiveHeaderMaxHeight = (maxHeight * 0.38f).coerceAtLeast(100.dp)
        // True only in landscape with media shown, for example 800x360dp. In that case the preview
        // moves beside the header and is not drawn in the middle area.
        val previewAtHeaderHeight = maxWidth > maxHeight && model.mediaVisible
        // 32% of the height, clamped to 64..120dp. A 360dp height gives 115.2dp, and an 800dp
        // height gives 256dp, which is clamped to 120dp.
        val sidePreviewMaxHeight = (maxHeight * 0.32f).coerceIn(64.dp, 120.dp)
        // (width - 64dp) * 0.65, clamped to 128..220dp. A 360dp width gives 192.4dp, 800dp gives
        // 478.4dp, which becomes 220dp, and 200dp gives 88.4dp, which becomes 128dp.
        val protectionChipMaxWidth = ((maxWidth - 64.dp) * 0.65f).coerceIn(128.dp, 220.dp)
        // This layer ignores safe-drawing insets so the video fills the whole window. clipToBounds
        // keeps an oversized video surface from drawing outside the screen.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clipToBounds()
                .testTag("video-call-remote")
        ) {
            if (model.mediaVisible) {
                remoteVideo()
            } else {
                // Placeholder shown in place of the remote video while media is hidden.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    RavenAvatar(name = model.peerName, size = 112.dp)
                }
            }
        }

        // The scrim darkens the top and bottom edges and leaves the band from 30% to 65% fully
        // clear, so the white header and control text stay readable over bright video.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.0f to Color.Black.copy(alpha = 0.68f),
                        0.30f to Color.Transparent,
                        0.65f to Color.Transparent,
                        1.0f to Color.Black.copy(alpha = 0.82f)
                    )
                )
        )

        // Only this foreground column is inset by safeDrawingPadding. The header and controls
        // therefore avoid the system bars and cutouts while the video and scrim still extend
        // beneath them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Capped at 680dp so the header does not stretch across wide screens; the parent
            // column centres it.
            Row(
                modifier = Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the card whatever width is left after the optional side preview
                // and the 12dp gap.
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(22.dp),
                    color = Color.Black.copy(alpha = 0.48f),
                    contentColor = contentColor
                ) {
                    // heightIn comes before verticalScroll so the scroll viewport is bounded. With
                    // large fonts the card content scrolls inside the card instead of pushing the
                    // controls off-screen.
                    Column(
                        modifier = Modifier
                            .heightIn(max = adaptiveHeaderMaxHeight)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weighted name column shrinks first, so a long name or account id
                            // is ellipsized rather than squeezing the duration or the add button.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = model.peerName,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                model.peerAccountId?.let {
                                    Text(
                                        text = it,
                                        color = contentColor.copy(alpha = 0.72f),
                                        style = MaterialTheme.typography.labelSmall,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                            // The duration is shown only when the model supplies one.
                            model.duration?.let {
                                Text(
                                    text = it,
                                    style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier
                                        .padding(start = 10.dp)
                                        .testTag("call-duration"),
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // Disabled while the call is interrupted; 48dp keeps the minimum touch
                            // target.
                            onAddParticipant?.let {
                                IconButton(
                                    onClick = it,
                                    enabled = !model.interrupted,
                                    modifier = Modifier
                                        .size(48.dp)
                                        .testTag("conference-add-participant")
                                ) {
                                    Icon(Icons.Outlined.PersonAdd, contentDescription = RavenUiText.INVITE_PARTICIPANT.text(language))
                                }
                            }
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The weighted status text takes the row's spare width. It turns to
                            // the warning colour while interrupted and uses the protected colour
                            // otherwise.
                            Text(
                                model.status,
                                modifier = Modifier.weight(1f),
                                color = if (model.interrupted) RavenColors.warning else RavenColors.protected,
                                style = MaterialTheme.typography.labelMedium
                            )
                            // The chip appears only when trustLabel is non-null. Its width is
                            // capped by protectionChipMaxWidth, its height is at least 48dp for
                            // touch, and its horizontal padding is zero so the label keeps as much
                            // of that width as possible.
                            model.trustLabel?.let { protectionLabel ->
                                TextButton(
                                    onClick = { trustDetailsVisible = true },
                                    modifier = Modifier
                                        .widthIn(max = protectionChipMaxWidth)
                                        .heightIn(min = 48.dp)
                                        .testTag("video-call-trust"),
                                    colors = ButtonDefaults.textButtonColors(contentColor = model.trustColor),
                                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp)
                                ) {
                                    Icon(Icons.Outlined.Security, contentDescription = null, modifier = Modifier.size(16.dp))
                                    Spacer(Modifier.width(6.dp))
                                    // The weight within the button row lets the label shrink
                                    // between the two icons, so the info icon is not pushed out.
                                    Text(
                                        protectionLabel,
                                        modifier = Modifier.weight(1f),
                                        style = MaterialTheme.typography.labelSmall,
                                        textAlign = TextAlign.Start,
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(16.dp))
                                }
                            }
                        }
                        // Warning banner shown only when the model flags a local test build.
                        if (model.localTestBuild) {
                            Text(
                                RavenUiText.LOCAL_TEST_BUILD.text(language),
                                color = RavenColors.warning,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
                // Landscape placement: the height is sidePreviewMaxHeight and the width follows at
                // 0.75 times that height.
                if (previewAtHeaderHeight) {
                    VideoCallLocalPreview(
                        height = sidePreviewMaxHeight,
                        localVideo = localVideo
                    )
                }
            }

            // The weight makes this area take all vertical space left between the header and the
            // controls. Its own constraints then decide whether a portrait preview fits, and
            // clipToBounds stops the preview from drawing over its neighbours.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .clipToBounds()
            ) {
                // Here maxHeight and maxWidth belong to this inner box, after its vertical
                // padding. The preview is skipped below 64dp. Otherwise its height is the
                // available height capped at 120dp when the area is wider than tall, else 156dp; a
                // 300dp-tall narrow area gives 156dp, and a 90dp-tall one gives 90dp.
                if (model.mediaVisible && !previewAtHeaderHeight && maxHeight >= 64.dp) {
                    VideoCallLocalPreview(
                        height = maxHeight.coerceAtMost(if (maxWidth > maxHeight) 120.dp else 156.dp),
                        modifier = Modifier.align(Alignment.TopEnd),
                        localVideo = localVideo
                    )
                }
            }

            // Capped at the same 680dp as the header so both line up on wide screens.
            Surface(
                modifier = Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .testTag("video-call-controls"),
                shape = RoundedCornerShape(26.dp),
                color = Color.Black.copy(alpha = 0.70f),
                contentColor = contentColor,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Full-width resume button above the controls, shown only when a resume
                    // callback is passed in.
                    onResume?.let {
                        Button(
                            onClick = it,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("call-resume")
                        ) {
                            Icon(Icons.Outlined.Videocam, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text(RavenUiText.RESUME.text(language))
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The user's font scale sets the control widths, so the captions still fit
                        // at large text sizes.
                        val buttonScale = LocalDensity.current.fontScale
                        // 64dp at normal text sizes, widened to 112dp once the font scale reaches
                        // 1.5.
                        val controlWidth = if (buttonScale >= 1.5f) 112.dp else 64.dp
                        // The three media controls share a weighted row that scrolls sideways.
                        // However wide they get, the end-call button keeps its place at the right
                        // edge.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Enabled only when media is visible, a camera is available, no switch
                            // is in progress and the call is not interrupted. The state
                            // description names the front or rear camera only when frontFacing is
                            // known; null adds no state.
                            VideoCallControl(
                                icon = Icons.Outlined.Cameraswitch,
                                label = ravenText("Камера", "Камера", "Camera"),
                                accessibilityLabel = if (model.cameraSwitching) RavenUiText.CHANGING_CAMERA.text(language) else RavenUiText.SWITCH_CAMERA.text(language),
                                onClick = onCamera,
                                enabled = model.mediaVisible && model.cameraAvailable && !model.cameraSwitching && !model.interrupted,
                                state = model.frontFacing?.let {
                                    if (it) RavenUiText.FRONT_CAMERA.text(language) else RavenUiText.REAR_CAMERA.text(language)
                                },
                                tag = "call-camera",
                                modifier = Modifier.width(controlWidth)
                            )
                            // The icon and accessibility label both follow model.muted, and
                            // selected highlights the button while muted.
                            VideoCallControl(
                                icon = if (model.muted) Icons.Outlined.MicOff else Icons.Outlined.Mic,
                                label = ravenText("Мікрофон", "Микрофон", "Mic"),
                                accessibilityLabel = if (model.muted) RavenUiText.UNMUTE.text(language) else RavenUiText.MUTE.text(language),
                                onClick = onMicrophone,
                                enabled = model.mediaVisible && !model.interrupted,
                                selected = model.muted,
                                tag = "call-microphone",
                                modifier = Modifier.width(controlWidth)
                            )
                            // The icon, accessibility label and highlight all follow
                            // model.speaker, so they change together with the audio route the
                            // model reports.
                            VideoCallControl(
                                icon = if (model.speaker) Icons.Outlined.Hearing else Icons.Outlined.VolumeUp,
                                label = ravenText("Аудіо", "Аудио", "Audio"),
                                accessibilityLabel = if (model.speaker) RavenUiText.PRIVATE_AUDIO.text(language) else RavenUiText.SPEAKER.text(language),
                                onClick = onAudioRoute,
                                enabled = model.mediaVisible && !model.interrupted,
                                selected = model.speaker,
                                tag = "call-audio-route",
                                modifier = Modifier.width(controlWidth)
                            )
                        }
                        // Stepped by font scale: 1.0 gives 72dp, 1.6 gives 112dp and 2.0 gives
                        // 144dp.
                        val endControlWidth = when {
                            buttonScale >= 1.8f -> 144.dp
                            buttonScale >= 1.5f -> 112.dp
                            else -> 72.dp
                        }
                        // Left at the default enabled state, so hanging up stays possible while
                        // interrupted or with media hidden; destructive gives it the critical
                        // colour.
                        VideoCallControl(
                            icon = Icons.Outlined.CallEnd,
                            label = RavenUiText.END.text(language),
                            accessibilityLabel = RavenUiText.END.text(language),
                            onClick = onHangup,
                            destructive = true,
                            tag = "call-end",
                            modifier = Modifier.width(endControlWidth)
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the BoxWithConstraints so its size does not depend on the screen
    // layout. It shows trustDetails and falls back to the label text, and long details scroll
    // within 280dp.
    if (trustDetailsVisible) {
        AlertDialog(
            onDismissRequest = { trustDetailsVisible = false },
            confirmButton = {
                TextButton(onClick = { trustDetailsVisible = false }) {
                    Text(RavenUiText.OK.text(language))
                }
            },
            icon = {
                Icon(
                    Icons.Outlined.Security,
                    contentDescription = null,
                    tint = model.trustColor,
                )
            },
            title = { Text(model.trustLabel.orEmpty()) },
            text = {
                Text(
                    model.trustDetails ?: model.trustLabel.orEmpty(),
                    modifier = Modifier
                        .heightIn(max = 280.dp)
                        .verticalScroll(rememberScrollState())
                )
            },
            containerColor = RavenColors.surface
        )
    }
}

/**
 * Local preview frame whose width is always 0.75 times the given height, for example 120dp by
 * 90dp. The content description gives screen readers one label for the whole frame, and the
 * caller's slot fills the frame.
 */
@Composable
private fun VideoCallLocalPreview(
    height: Dp,
    modifier: Modifier = Modifier,
    localVideo: @Composable BoxScope.() -> Unit
) {
    val shape = RoundedCornerShape(20.dp)
    val border = BorderStroke(2.dp, Color.White.copy(alpha = 0.7f))
    val localDescription = ravenText("Ваше відео", "Ваше видео", "Your video")
    Surface(
        modifier = modifier
            .height(height)
            .width(height * 0.75f)
            .semantics { contentDescription = localDescription }
            .testTag("video-call-local"),
        shape = shape,
        color = RavenColors.surface,
        border = border,
    ) {
        // The Box gives the slot a BoxScope that fills the rounded frame.
        Box(modifier = Modifier.fillMaxSize()) { localVideo() }
    }
}

/**
 * Side effects only; nothing is drawn. Both effects are keyed on the current view, and the bar
 * effect also on its activity, so they run again if either changes.
 */
@Composable
private fun VideoCallWindowPresentation() {
    val view = LocalView.current
    // The context is unwrapped once per view because a view's context may be a wrapper around the
    // activity.
    val activity = remember(view) { view.context.videoCallActivity() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    LaunchedEffect(view) {
        // Close any open text input while the call screen is shown.
        focusManager.clearFocus(force = true)
        // The keyboard controller can be null, in which case only focus is cleared.
        keyboard?.hide()
    }

    DisposableEffect(activity, view) {
        // With no Activity found the controller is null, and every step below and in onDispose
        // does nothing.
        val insetsController = activity?.let { WindowCompat.getInsetsController(it.window, view) }
        // The previous values are read before being overwritten so onDispose can put them back.
        val previousLightStatusBars = insetsController?.isAppearanceLightStatusBars
        val previousLightNavigationBars = insetsController?.isAppearanceLightNavigationBars

        // Video is drawn behind the system bars, so light system icons are
        // used regardless of the current theme; the previous look is restored on dispose.
        insetsController?.isAppearanceLightStatusBars = false
        insetsController?.isAppearanceLightNavigationBars = false

        // Restores each value only when it was captured, so a missing controller leaves the window
        // untouched.
        onDispose {
            previousLightStatusBars?.let { insetsController?.isAppearanceLightStatusBars = it }
            previousLightNavigationBars?.let { insetsController?.isAppearanceLightNavigationBars = it }
        }
    }
}

/**
 * Walks the ContextWrapper chain and returns the first Activity found. Activity is itself a
 * ContextWrapper, so it is caught inside the loop. The walk returns null when a wrapper's base is
 * the wrapper itself, which would otherwise loop forever, or when it reaches a context that is not
 * a wrapper.
 */
private fun Context.videoCallActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        val base = current.baseContext
        if (base === current) return null
        current = base
    }
    return null
}

/**
 * Circular 56dp button with a caption underneath. The button's semantics carry accessibilityLabel
 * and an optional stateDescription, while the icon has no description, so screen readers announce
 * the control once. The caption is plain visible text.
 */
@Composable
private fun VideoCallControl(
    icon: ImageVector,
    label: String,
    accessibilityLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    destructive: Boolean = false,
    state: String? = null,
    tag: String
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        FilledIconButton(
            onClick = onClick,
            enabled = enabled,
            shape = CircleShape,
            modifier = Modifier
                .size(56.dp)
                .testTag(tag)
                .semantics {
                    contentDescription = accessibilityLabel
                    state?.let { stateDescription = it }
                },
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = when {
                    destructive -> RavenColors.critical
                    selected -> RavenColors.accent
                    else -> Color.White.copy(alpha = 0.16f)
                },
                contentColor = if (selected) RavenColors.background else Color.White,
                disabledContainerColor = Color.White.copy(alpha = 0.08f),
                disabledContentColor = Color.White.copy(alpha = 0.35f)
            )
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp))
        }
        // The caption dims to 0.48 alpha while disabled so it matches the button's disabled look.
        Text(
            label,
            color = Color.White.copy(alpha = if (enabled) 0.92f else 0.48f),
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center
        )
    }
}
