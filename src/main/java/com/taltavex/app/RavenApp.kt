/*
 * Builds the app's Compose screen graph. RavenApp reads the runtime from RavenApplication's state
 * and hands it to each route, and a route that needs one shows the splash screen while there is
 * none. The identity and the open conversation id live in saveable state inside RavenApp and are
 * shared by the routes that read them. Onboarding ends through activateAccount or
 * activateLinkedDevice, which put a new runtime in place, and then navigateClearing leaves Home as
 * the only entry. The peer security route keys its loading, busy, challenge and error state on the
 * runtime and the peer.
 */
package com.taltavex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.taltavex.core.camerashield.CameraShieldHost
import com.taltavex.core.designsystem.LocalRavenLanguage
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.messaging.ConversationSummary
import com.taltavex.core.messaging.PeerVerificationChallenge
import com.taltavex.core.messaging.PeerVerificationPreparationResult
import com.taltavex.core.navigation.RavenNavigator
import com.taltavex.core.navigation.RavenRoute
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.security.AppLockSnapshot
import com.taltavex.feature.chat.ChatScreen
import com.taltavex.feature.home.HomeScreen
import com.taltavex.feature.onboarding.ActivationScreen
import com.taltavex.feature.onboarding.CreateIdentityScreen
import com.taltavex.feature.onboarding.WelcomeScreen
import com.taltavex.feature.securitycenter.PeerVerificationScreen
import com.taltavex.feature.splash.SplashScreen
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The unlocked content of MainActivity: the navigation host over RavenRoute, inside the call UI
 * host, which draws the call screen over it while a call is live. It starts at Splash, which
 * navigateFromSplash leaves once the runtime has loaded.
 */
@Composable
internal fun RavenApp(
    callUi: RavenCallUiViewModel,
    pendingConversation: String?,
    onPendingConversationConsumed: () -> Unit,
    appLock: AppLockSnapshot,
    secureDeviceAuthenticationAvailable: Boolean,
    onAppLockSelected: (Boolean) -> Unit,
) {
    // The cast requires RavenApplication to be the process's Application class; any other class
    // throws here.
    val context = LocalContext.current
    val application = context.applicationContext as RavenApplication
    val runtimeState = application.runtimeState
    // Null while the runtime is loading or after it failed; every screen that needs it waits on
    // the splash screen meanwhile.
    val runtime = (runtimeState.value as? RavenRuntimeState.Ready)?.runtime
    // Read from storage on first composition only. After that, the in-memory value leads, and each
    // selection is also written through RavenUiLanguage.
    var language by remember { mutableStateOf(RavenUiLanguage.read(context)) }
    // Remembered per context, so screens get the same lambda across recompositions. It writes the
    // delegated language state that CompositionLocalProvider passes down.
    val onLanguageSelected: (RavenLanguage) -> Unit = remember(context) {
        { selected ->
            language = selected
            RavenUiLanguage.write(context, selected)
        }
    }
    // The display name and username chosen on CreateIdentity, or the linked account. Splash goes
    // to Welcome while there is none.
    var identity by rememberSaveable { mutableStateOf<Pair<String, String>?>(null) }
    // The Chat route is one fixed string, so the open conversation is held here.
    var conversationId by rememberSaveable { mutableStateOf<String?>(null) }
    val nav = rememberNavController()
    val navigator = remember(nav) { RavenNavHostNavigator(nav) }
    // Null until the NavHost has a destination, which the pending-conversation effect treats as
    // not ready yet.
    val currentRoute = nav.currentBackStackEntryAsState().value?.destination?.route
    // conversationId is set before navigating, so the Chat route reads the new id in its first
    // composition.
    val openChat: (String) -> Unit = remember(navigator) {
        { id ->
            conversationId = id
            navigator.navigate(RavenRoute.Chat)
        }
    }
    // A notification's conversation opens once the splash has left and a profile is signed in;
    // opened earlier, the splash's popUpTo would drop it again.
    LaunchedEffect(pendingConversation, runtime, currentRoute) {
        // The effect restarts whenever the pending id, runtime or route changes. A notification
        // that arrives during loading waits until every condition holds, and the caller is told it
        // was consumed only after openChat.
        val id = pendingConversation ?: return@LaunchedEffect
        if (runtime?.validatedProfileAccountId == null ||
            currentRoute == null ||
            currentRoute == RavenRoute.Splash.route
        ) {
            return@LaunchedEffect
        }
        openChat(id)
        onPendingConversationConsumed()
    }
    // The runtime is read from the application state when the link completes, not taken from the
    // one captured at composition. With no ready runtime, the && skips activateLinkedDevice and
    // the result is false.
    val onLinked: suspend (String, Int) -> Boolean = { account, device ->
        val expected = (application.runtimeState.value as? RavenRuntimeState.Ready)?.runtime
        val linked = expected != null &&
            activateLinkedDevice(
                onIdentitySaved = { name, username -> identity = name to username },
                context = context,
                application = application,
                expected = expected,
                account = account,
                device = device,
            )
        // The linked device starts at Home with nothing to go back to.
        if (linked) navigateClearing(nav, RavenRoute.Home)
        linked
    }

    CompositionLocalProvider(LocalRavenLanguage provides language) {
        // When no runtime is ready, the binding's first argument is the current state object
        // itself and its runtime is null.
        RavenCallUiHost(
            binding = CallUiPresentationBinding(runtime ?: runtimeState.value, runtime),
            callUi = callUi,
        ) { calls ->
            Column {
                // While a runtime is loaded, its authorization banner and the lock-screen call notice stand above the routes.
                if (runtime != null) {
                    RuntimeAuthorizationStatus(runtime, application)
                    IncomingCallAccessNotice()
                }
                // The camera shield covers the open chat; the other routes pass through it.
                CameraShieldHost(
                    chatIdentity = chatShieldIdentity(currentRoute == RavenRoute.Chat.route, runtime, conversationId),
                    suspended = calls.callInProgress,
                    onBack = navigator::back,
                ) {
                    NavHost(navController = nav, startDestination = RavenRoute.Splash.route) {
                        composable(RavenRoute.Splash.route) {
                            SplashScreen()
                            // Restarted on each runtime state, so the splash leaves once loading ends.
                            LaunchedEffect(runtimeState.value) {
                                // An identity restored by rememberSaveable counts here, so a
                                // recreated activity with a saved identity is not sent back to
                                // Welcome.
                                navigateFromSplash(runtimeState, identity != null, nav)
                            }
                        }
                        composable(RavenRoute.Welcome.route) {
                            WelcomeScreen(
                                language = language,
                                onLanguageSelected = onLanguageSelected,
                                onCreateId = { navigator.navigate(RavenRoute.CreateIdentity) },
                                onExisting = { navigator.navigate(RavenRoute.ExistingAccount) },
                            )
                        }
                        composable(RavenRoute.CreateIdentity.route) {
                            CreateIdentityScreen(
                                initialName = identity?.first.orEmpty(),
                                initialUsername = identity?.second.orEmpty(),
                                onContinue = { name, username ->
                                    identity = name to username
                                    navigator.navigate(RavenRoute.Activate)
                                },
                            )
                        }
                        composable(RavenRoute.Activate.route) {
                            ActivationScreen(
                                onActivate = { activateAccount(application, identity) },
                                onActivated = { navigateClearing(nav, RavenRoute.Home) },
                                onEditIdentity = { navigator.navigate(RavenRoute.CreateIdentity) },
                                onResumePreviousRegistration = {
                                    // A missing runtime or no pending attempt throws, which the screen
                                    // shows as a failed restore.
                                    val previous = checkNotNull(
                                        checkNotNull(
                                            (application.runtimeState.value as? RavenRuntimeState.Ready)?.runtime
                                        ).pendingRegistrationIdentity()
                                    )
                                    identity = previous.displayName to previous.accountId
                                    null
                                },
                            )
                        }
                        // ExistingAccount and DeviceLink show the same route: an unsigned runtime makes it the
                        // target side of a link.
                        listOf(RavenRoute.ExistingAccount, RavenRoute.DeviceLink).forEach { route ->
                            composable(route.route) {
                                // Without a runtime, the splash screen stands in until one is
                                // ready, and the link route is not composed.
                                val current = runtime
                                if (current == null) {
                                    SplashScreen()
                                } else {
                                    RavenDeviceLinkRoute(
                                        runtime = current,
                                        language = language,
                                        callInProgress = calls.callInProgress,
                                        onLinked = onLinked,
                                        onBack = navigator::back,
                                    )
                                }
                            }
                        }
                        composable(RavenRoute.Home.route) {
                            val current = runtime
                            // collectAsStateWithLifecycle collects only while the lifecycle is at
                            // least STARTED. Without a runtime, both lists stay empty.
                            val conversations = current?.chatRepository?.conversations
                                ?.collectAsStateWithLifecycle()?.value ?: emptyList()
                            val callHistory = current?.callHistory?.entries
                                ?.collectAsStateWithLifecycle()?.value ?: emptyList()
                            val scope = rememberCoroutineScope()
                            HomeScreen(
                                conversations = conversations,
                                callHistory = callHistory,
                                callsEnabled = calls.callsAvailable && !calls.callInProgress,
                                searchPeople = current?.let(::searchPeopleFor)
                                    ?: { NetworkResult.Failure("RAVEN-RUNTIME-UNAVAILABLE") },
                                onOpenChat = openChat,
                                onOpenPerson = { person ->
                                    if (current != null) {
                                        // The scope belongs to the Home composition, so if Home
                                        // leaves composition before the conversation is ensured,
                                        // the job is cancelled and no chat opens.
                                        scope.launch {
                                            // An existing conversation with this person is returned as
                                            // stored, so the new id is used only for a first chat.
                                            val conversation = current.chatRepository.ensureDirectConversation(
                                                conversationId = UUID.randomUUID().toString(),
                                                peerAccountId = person.accountId,
                                                peerDisplayName = person.displayName,
                                            )
                                            openChat(conversation.id)
                                        }
                                    }
                                },
                                onVoiceCall = calls.startVoiceCall,
                                onVideoCall = calls.startVideoCall,
                                onSecurityCenter = { navigator.navigate(RavenRoute.SecurityCenter) },
                                groups = { if (current != null) { RavenConferenceHome(current); RavenGroupHome(current, openChat) } },
                            )
                        }
                        composable(RavenRoute.Chat.route) {
                            val current = runtime
                            // Chat needs both a runtime and an open conversation id; if either is
                            // missing, the splash screen is shown.
                            val id = conversationId
                            if (current == null || id == null) {
                                SplashScreen()
                            } else {
                                ChatScreen(
                                    conversationId = id,
                                    repository = current.chatRepository,
                                    drafts = current.chatDrafts,
                                    outgoingTextSender = current.outgoingTextSender,
                                    transportReady = current.networkReady,
                                    onReaction = RavenMessageReactionHandler(current, id, runtimeState)::invoke,
                                    onRetry = RavenRetryMessageRef(current)::invoke,
                                    onBack = navigator::back,
                                    onPeerSecurity = { navigator.navigate(RavenRoute.PeerSecurity) },
                                    attachments = current.attachments,
                                    callInProgress = calls.callInProgress,
                                    presence = current.peerPresence?.collectAsStateWithLifecycle()?.value.orEmpty(),
                                    ephemeralMedia = current.ephemeralMedia,
                                    groupControls = { RavenGroupControls(current, id) },
                                    callsEnabled = calls.callsAvailable && !calls.callInProgress,
                                    onVoiceCall = calls.startVoiceCall,
                                    onVideoCall = calls.startVideoCall,
                                )
                            }
                        }
                        composable(RavenRoute.SecurityCenter.route) {
                            // Receives the raw runtime state instead of a runtime, so the security
                            // center opens even while loading or after a failure.
                            RavenSecurityCenterRoute(
                                runtimeState = runtimeState.value,
                                language = language,
                                onLanguageSelected = onLanguageSelected,
                                appLockState = appLock,
                                appLockAvailable = secureDeviceAuthenticationAvailable,
                                onAppLockEnabledChanged = onAppLockSelected,
                                onBack = navigator::back,
                                onHistoryTransfer = { navigator.navigate(RavenRoute.HistoryTransfer) },
                                onPrivacy = { navigator.navigate(RavenRoute.Privacy) },
                                onDeviceLink = { navigator.navigate(RavenRoute.DeviceLink) },
                            )
                        }
                        composable(RavenRoute.Privacy.route) {
                            val current = runtime
                            if (current == null) {
                                SplashScreen()
                            } else {
                                RavenPrivacyRoute(runtime = current, onBack = navigator::back)
                            }
                        }
                        composable(RavenRoute.HistoryTransfer.route) {
                            val current = runtime
                            if (current == null) {
                                SplashScreen()
                            } else {
                                RavenHistoryTransferRoute(
                                    runtime = current,
                                    language = language,
                                    callInProgress = calls.callInProgress,
                                    onBack = navigator::back,
                                )
                            }
                        }
                        composable(RavenRoute.PeerSecurity.route) {
                            // The peer is the one of the open conversation.
                            val current = runtime
                            // The peer is the conversation whose id matches the open conversation.
                            // With no match, or no open conversation, the splash screen is shown.
                            val peer = current?.chatRepository?.conversations
                                ?.collectAsStateWithLifecycle()?.value
                                ?.firstOrNull { it.conversationId == conversationId }
                            if (current == null || peer == null) {
                                SplashScreen()
                            } else {
                                RavenPeerSecurityRoute(runtime = current, peer = peer, onBack = navigator::back)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Navigates by RavenRoute only. A route already on top is not pushed again, so a repeated tap
 * or a second notification for Chat reuses the open entry.
 */
private class RavenNavHostNavigator(private val nav: NavHostController) : RavenNavigator {
    private val popBackStack = RavenPopBackStackRef(nav)

    override fun navigate(route: RavenRoute) {
        // launchSingleTop reuses the entry that is already on top instead of pushing a copy of it.
        nav.navigate(route.route) { launchSingleTop = true }
    }

    override fun back() = popBackStack()
}

/**
 * Clears the whole back stack, so Back cannot return to onboarding or linking.
 */
private fun navigateClearing(nav: NavHostController, route: RavenRoute) {
    // popUpTo the graph's id with inclusive=true removes every entry, the start destination
    // included. For example, Splash, Welcome, CreateIdentity, Activate leaves only Home.
    nav.navigate(route.route) { popUpTo(nav.graph.id) { inclusive = true } }
}

/**
 * Registers the chosen identity and puts a runtime built on the new account in place of the
 * current one. Returns null once the published runtime has a validated profile, otherwise the
 * failure code the activation screen shows.
 */
private suspend fun activateAccount(
    application: RavenApplication,
    identity: Pair<String, String>?,
): String? {
    // Suspends while the runtime is loading and returns the first Ready or Failed state.
    val state = application.runtimeStates.first { it !is RavenRuntimeState.Loading }
    val runtime = (state as? RavenRuntimeState.Ready)?.runtime
        ?: return (state as RavenRuntimeState.Failed).code
    // A profile that is already validated counts as success without registering again.
    if (runtime.validatedProfileAccountId != null) return null
    val (name, username) = identity ?: return "INVALID_REGISTRATION"
    // A non-null result from registerAccount is a failure code and is returned as it is.
    runtime.registerAccount(username, name)?.let { return it }
    // Only a runtime created after the registration reads its session.
    val replacement = application.createReplacementRuntime() ?: return "RAVEN-RUNTIME-UNAVAILABLE"
    // The outcome is read from whatever state is published after this call, not from the
    // replacement itself, so a runtime that was not swapped in still fails the check below.
    application.replaceRuntimeIfCurrent(runtime, replacement)
    return when (val next = application.runtimeStates.value) {
        is RavenRuntimeState.Failed -> next.code
        is RavenRuntimeState.Ready ->
            if (next.runtime.validatedProfileAccountId != null) null else "RAVEN-RUNTIME-UNAVAILABLE"
        // A state still loading at this point is reported as unavailable; the function does not
        // wait for it.
        RavenRuntimeState.Loading -> "RAVEN-RUNTIME-UNAVAILABLE"
    }
}

@Composable
private fun RavenPeerSecurityRoute(
    runtime: RavenRuntime,
    peer: ConversationSummary,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val peerAccountId = peer.peerAccountId
    // All state is keyed on runtime and peer, so another peer or runtime starts empty.
    val loading = remember(runtime, peerAccountId) { mutableStateOf(false) }
    val busy = remember(runtime, peerAccountId) { mutableStateOf(false) }
    val challenge = remember(runtime, peerAccountId) { mutableStateOf<PeerVerificationChallenge?>(null) }
    val errorCode = remember(runtime, peerAccountId) { mutableStateOf<String?>(null) }
    // Keyed on runtime and peer, so a new peer or runtime cancels the running refresh and starts
    // another.
    LaunchedEffect(runtime, peerAccountId) {
        launchPeerRefresh(peerAccountId, runtime, loading, challenge, errorCode)
    }
    PeerVerificationScreen(
        peerDisplayName = peer.peerDisplayName,
        verificationState = peer.verificationState,
        challenge = challenge.value,
        loading = loading.value,
        busy = busy.value,
        errorCode = errorCode.value,
        onRefresh = {
            scope.launch { launchPeerRefresh(peerAccountId, runtime, loading, challenge, errorCode) }
        },
        onConfirm = { payloads ->
            scope.launch {
                // The same peer id is passed both as the peer to confirm and as the selected peer.
                confirmPeerAndRefresh(
                    runtime = runtime,
                    peerAccountId = peerAccountId,
                    confirmedSafetyCode = payloads,
                    peerSecurityBusy = busy,
                    peerSecurityErrorCode = errorCode,
                    peerVerificationChallenge = challenge,
                    selectedPeerAccountId = peerAccountId,
                    peerSecurityLoading = loading,
                )
            }
        },
        onBack = onBack,
    )
}

/**
 * Reconciles the peer's verification, then fetches a fresh verification challenge for the peer. An
 * unavailable result drops the old challenge and shows its code; loading is cleared on every path.
 */
internal suspend fun peerSecurityRouteRefresh(
    selectedPeerAccountId: String,
    runtime: RavenRuntime,
    peerSecurityLoading: MutableState<Boolean>,
    peerVerificationChallenge: MutableState<PeerVerificationChallenge?>,
    peerSecurityErrorCode: MutableState<String?>,
) {
    // Loading is set and the old error is cleared before any call, so the screen shows progress
    // without a stale code.
    peerSecurityLoading.value = true
    peerSecurityErrorCode.value = null
    try {
        // A confirmation left pending finalization is finished, and drifted evidence downgraded.
        runtime.reconcilePeerVerification(selectedPeerAccountId)
        // A Ready result replaces the challenge and leaves the error cleared.
        when (val result = runtime.preparePeerVerification(selectedPeerAccountId)) {
            is PeerVerificationPreparationResult.Ready -> peerVerificationChallenge.value = result.challenge
            is PeerVerificationPreparationResult.Unavailable -> {
                peerVerificationChallenge.value = null
                peerSecurityErrorCode.value = result.code
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that leaving the route or restarting the effect ends the
        // refresh instead of showing an error.
        throw error
    } catch (_: Exception) {
        // Any other failure keeps the previous challenge and shows this fixed code instead.
        peerSecurityErrorCode.value = "VERIFICATION_PREPARE_FAILED"
    } finally {
        // Runs on every exit, cancellation included, so the screen never stays in its loading
        // state.
        peerSecurityLoading.value = false
    }
}
