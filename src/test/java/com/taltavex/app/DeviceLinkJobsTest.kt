package com.taltavex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.network.BackendEndpoint
import com.taltavex.core.network.DeviceLinkConfirmation
import com.taltavex.core.network.DeviceLinkTargetResult
import com.taltavex.stubs.backend.BackendStandIn
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.security.Security
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Security Center jobs that need a hardware-attested device key, run from MainActivity: the server's
 * verification of this device (and cancelling a request left unfinished) and linking a new phone. The keystore stand-in is a device with a TEE, and the
 * backend stand-in trusts its attestation root and the app signature it names, as the backend trusts Google's roots.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceLinkJobsTest {
    private val roots = File.createTempFile("attestation-roots", ".pem")

    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            BackendStandIn.startOnce()
            AndroidKeyStoreStandIn.install(attesting = true)
            val root = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(AndroidKeyStoreStandIn.attestationRoot.encoded)
            roots.writeText("-----BEGIN CERTIFICATE-----\n$root\n-----END CERTIFICATE-----\n")
            System.setProperty("raven.backend.attestationRoots", roots.path)
            System.setProperty("raven.backend.appSignatureSha256", AndroidKeyStoreStandIn.appSignatureSha256)
        }

        override fun after() {
            System.clearProperty("raven.backend.attestationRoots")
            System.clearProperty("raven.backend.appSignatureSha256")
            roots.delete()
        }
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    @Test
    fun deviceVerificationIsConfirmedByTheServer() {
        signedUp(application, "attest_enroll")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSecurityCenter(hasTestTag("device-enrollment-card"))
            compose.await(hasTestTag("device-enrollment-status") and hasText("Not yet verified"))
            compose.onNodeWithTag("device-enrollment-start").performClick()
            compose.await(hasTestTag("device-enrollment-status") and hasText("Verified at enrollment"))
        }
    }

    @Test
    fun aRequestLeftUnfinishedPastItsChallengeIsCancelledAndTheDeviceVerifiedAnew() {
        // The backend stand-in gives enrollment challenges 30 s instead of 120 s.
        System.setProperty("raven.backend.enrollmentChallengeTtlMillis", "30000")
        try {
            signedUp(application, "attest_enroll_reset")
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.openSecurityCenter(hasTestTag("device-enrollment-card"))
                compose.await(hasTestTag("device-enrollment-status") and hasText("Not yet verified"))
                // The keystore fails to make the device key: the request stays, unfinished, until its challenge is over.
                val keystore = Security.getProvider("AndroidKeyStore")
                val generator = keystore.remove("KeyPairGenerator.EC")
                compose.onNodeWithTag("device-enrollment-start").performClick()
                compose.await(hasTestTag("device-enrollment-start") and hasText("Retry request"))
                keystore["KeyPairGenerator.EC"] = generator
                Thread.sleep(30_000)
                compose.onNodeWithTag("device-enrollment-start").performClick()
                compose.await(hasTestTag("device-enrollment-reset"))
                compose.onNodeWithTag("device-enrollment-reset").performScrollTo().performClick()
                compose.await(hasText("Cancel request"))
                compose.onNode(hasText("Cancel request")).performClick()
                compose.await(hasTestTag("device-enrollment-start") and hasText("Verify device"))
                compose.onNodeWithTag("device-enrollment-start").performClick()
                compose.await(hasTestTag("device-enrollment-status") and hasText("Verified at enrollment"))
            }
        } finally {
            System.clearProperty("raven.backend.enrollmentChallengeTtlMillis")
        }
    }

    /** From Home, this phone makes a link code for a new phone and reveals its text. */
    private fun showLinkCode(): String {
        compose.openSecurityCenter(hasTestTag("security-device-link"))
        compose.onNodeWithTag("security-device-link").performClick()
        compose.await(hasTestTag("device-link-create") and isEnabled())
        compose.onNodeWithTag("device-link-create").performClick()
        // The code is shown as a QR code; its text is revealed by the button beside it (the first untagged one).
        val code = hasContentDescription("New phone linking code")
        compose.await(code)
        compose.onAllNodes(hasClickAction() and hasAnySibling(code) and SemanticsMatcher.keyNotDefined(SemanticsProperties.TestTag))
            .onFirst().performScrollTo().performClick()
        val shown = hasText("ravendevicelink:v1:", substring = true)
        compose.await(shown)
        return compose.onNode(shown).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
    }

    @Test
    fun aCodeLeftPastItsLifetimeIsWithdrawnAndRefusedToTheNewPhone() {
        // The backend stand-in gives new links 3 s instead of 120 s.
        System.setProperty("raven.backend.deviceLinkLifetimeMillis", "3000")
        try {
            signedUp(application, "attest_link_late")
            val target = onIo { RavenRuntime.create(OtherInstall(application, "attest_link_late_new")) }
            ActivityScenario.launch(MainActivity::class.java).use {
                val payload = showLinkCode()
                // Its countdown runs on the main looper, whose clock runs on with real time here. At its end the
                // code is withdrawn and a fresh one offered.
                compose.waitUntil(30_000) { pace(); compose.onAllNodes(hasTestTag("device-link-fresh")).fetchSemanticsNodes().isNotEmpty() }
                compose.onNode(hasText("ravendevicelink:v1:", substring = true)).assertDoesNotExist()
                // The screen counts whole seconds and withdraws the code up to one second early; a second on, the new phone
                // is refused by the server, or by its own clock once its claim has come back.
                Thread.sleep(1_000)
                val refused = when (val result = onIo { target.beginTargetDeviceLink(payload) }) {
                    is DeviceLinkTargetResult.Failure -> result.code
                    is DeviceLinkTargetResult.OutcomeUnknown -> result.code
                    else -> result.toString()
                }
                assertEquals("DEVICE_LINK_EXPIRED", refused)
            }
            target.close()
        } finally {
            System.clearProperty("raven.backend.deviceLinkLifetimeMillis")
        }
    }

    @Test
    fun newPhoneScansTheCodeIsApprovedOnThisPhoneAndActivatesOnTheSameAccount() {
        signedUp(application, "attest_link")
        // The new phone: a second installation, not signed in (its runtime is driven as its link screen drives it).
        val newPhone = OtherInstall(application, "attest_link_new")
        val target = onIo { RavenRuntime.create(newPhone) }
        ActivityScenario.launch(MainActivity::class.java).use {
            val payload = showLinkCode()

            // The new phone scans it and proves its attested key; this phone approves the code it then shows.
            val proved = onIo { target.beginTargetDeviceLink(payload) } as DeviceLinkTargetResult.AwaitingApproval
            compose.onNodeWithTag("device-link-status").performScrollTo().performClick()
            compose.await(hasText("The server verified the new phone. Match its code before approving."))
            // The harmless mistake: another phone's code (another key) does not match, and approval stays off.
            val confirmation = compose.onNodeWithTag("device-link-confirmation").performScrollTo()
            confirmation.performTextInput(DeviceLinkConfirmation(proved.scope.linkId, "0".repeat(64)).payload())
            compose.onNodeWithTag("device-link-approve").assertIsNotEnabled()
            compose.onNode(hasText("Codes match")).assertDoesNotExist()
            confirmation.performTextClearance()
            confirmation.performTextInput(proved.confirmation.payload())
            compose.await(hasText("Codes match"))
            compose.onNodeWithTag("device-link-approve").performScrollTo().performClick()
            compose.await(hasText("Approved. Finish linking on the new phone."))
        }
        val linked = onIo { target.completeTargetDeviceLink() } as DeviceLinkTargetResult.Linked
        target.close()
        // Activated, the new phone's runtime is signed in to the same account as its own device.
        val activated = onIo { RavenRuntime.create(newPhone) }
        activated.use {
            assertEquals("attest_link", it.validatedProfileAccountId)
            assertTrue(it.matchesAuthenticatedProfile(BackendEndpoint.https(BuildConfig.RAVEN_BACKEND_URL).baseUrl, "attest_link", linked.deviceId))
        }
    }
}
