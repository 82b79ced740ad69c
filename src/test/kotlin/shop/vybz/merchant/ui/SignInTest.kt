/*
 * Covers sign-in, email codes, blocked-account gates, sign-out and token refresh. Most tests drive
 * MainActivity through ActivityScenario against StubBackend, whose switches set up each case: stop
 * and start, token lifetime, expireSessions and latestCode. The last test instead builds its own
 * SessionManager over an in-memory TokenStore, to check the refresh rules without the UI. Any test
 * that stops StubBackend restarts it before finishing.
 */
package shop.vybz.merchant.ui

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.merchant.AppRule
import shop.vybz.merchant.MainActivity
import shop.vybz.merchant.PASSWORD
import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.core.network.SupabaseLoginRequest
import shop.vybz.merchant.core.network.SupabaseTokenResponse
import shop.vybz.merchant.core.session.DataStoreTokenStore
import shop.vybz.merchant.core.session.SessionManager
import shop.vybz.merchant.core.session.StoredTokens
import shop.vybz.merchant.core.session.TokenStore
import shop.vybz.merchant.signIn
import shop.vybz.merchant.waitForText
import stub.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()

    /**
     * AppRule is outer, so it is set up before the compose rule and torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * The getter calls apiClient on every read instead of caching a client.
     */
    private val sessions get() = MerchantGraph.apiClient(app.context).sessions

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun coldStartWithoutSessionShowsSignInThenSignsInAndRestores() {
        // The first scenario is not wrapped in use, because it is closed by hand before the second
        // launch.
        val first = launch()
        compose.waitForText("Sign in to your shop")
        compose.onNodeWithText("Email").assertIsDisplayed()
        compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
        // A new activity, with new view models, restores the saved session straight to the dashboard.
        first.close()
        // The second launch never signs in, so reaching the business name proves the saved session
        // was restored.
        launch().use { compose.waitForText("Harbor Hardware") }
    }

    private fun ComposeTestRule.submit(email: String, password: String, expect: String) {
        onNodeWithText("Email").performTextReplacement(email)
        onNodeWithText("Password").performTextReplacement(password)
        onNodeWithText("Sign in").performClick()
        waitForText(expect)
    }

    @Test
    fun signInFailuresShowTheirMessages() {
        launch().use {
            compose.waitForText("Sign in to your shop")
            compose.submit("shop@vybz.test", "wrong-password", "Incorrect email or password.")
            // The stand-in's own refusal text, shown like the other errors.
            compose.submit("", PASSWORD, "Email and password are required")
            // Stopping the backend makes the request fail at the network level. finally restarts
            // it even if the wait times out.
            StubBackend.stop()
            try {
                compose.submit("shop@vybz.test", PASSWORD, "Network error — check your connection and try again.")
            } finally {
                StubBackend.start()
            }
        }
    }

    @Test
    fun emailCodeRejectsAWrongCodeResendsAfterTheCountdownAndBackSignsOut() {
        val email = "twofa@vybz.test"
        launch().use {
            // This account has email codes turned on, so sign-in stops at the code screen.
            compose.signIn(email, expect = "We sent a sign-in code to $email.")
            val sent = StubBackend.latestCode(email)!!
            compose.onNodeWithText("Resend code in", substring = true).assertIsNotEnabled()
            // Picks a six-digit code that is guaranteed to differ from the one sent.
            compose.onNodeWithText("Code").performTextInput(if (sent == "000000") "111111" else "000000")
            compose.onNodeWithText("Verify").performClick()
            compose.waitForText("Invalid or expired code.")

            // The countdown ticks on the main looper's clock; under the test each tick lands a little late.
            val looper = shadowOf(Looper.getMainLooper())
            // After 55 s the countdown is still running.
            looper.idleFor(Duration.ofSeconds(55))
            compose.onNodeWithText("Resend code in", substring = true).assertIsNotEnabled()
            // Advances up to 10 more seconds, one at a time, until the exact text "Resend code"
            // appears. The countdown label only contains that text, so it does not match. The
            // countdown therefore ends between 55 and 65 s.
            repeat(10) { if (compose.onAllNodesWithText("Resend code").fetchSemanticsNodes().isEmpty()) looper.idleFor(Duration.ofSeconds(1)) }
            compose.onNodeWithText("Resend code").assertIsEnabled().performClick()
            compose.waitForText("A new code is on its way.")
            assertNotEquals(sent, StubBackend.latestCode(email))
            // Resending starts the countdown again.
            compose.onNodeWithText("Resend code in", substring = true).assertIsNotEnabled()

            compose.onNodeWithText("Back").performClick()
            compose.waitForText("Sign in to your shop")

            // Signing in again lands on the code screen once more, because the earlier code was
            // never verified.
            compose.signIn(email, expect = "Check your email")
            compose.onNodeWithText("Code").performTextInput(StubBackend.latestCode(email)!!)
            compose.onNodeWithText("Verify").performClick()
            compose.waitForText("Secure Supplies")
        }
    }

    @Test
    fun blockedAccountsSeeTheirGateAndSignOut() {
        val gates = mapOf(
            "pending@vybz.test" to "We'll email pending@vybz.test once it's approved",
            "suspended@vybz.test" to "This merchant account has been suspended.",
            "inactive@vybz.test" to "isn't active right now (status: inactive)",
            "customer@vybz.test" to "This account is signed in as a customer.",
        )
        launch().use {
            // All accounts share one activity, so each sign-out must return to the sign-in screen
            // before the next account signs in.
            for ((email, copy) in gates) {
                compose.signIn(email, expect = copy)
                compose.onNodeWithText("Sign out").performClick()
                compose.waitForText("Sign in to your shop")
            }
        }
    }

    @Test
    fun signOutFromTheDashboardForgetsTheSession() {
        launch().use {
            compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
            compose.onNodeWithContentDescription("Sign out").performClick()
            compose.waitForText("Sign in to your shop")
        }
        // Runs after the activity has closed and reads the stored tokens through a fresh
        // DataStoreTokenStore. null shows that sign-out cleared them from disk.
        assertNull(runBlocking { DataStoreTokenStore(app.context).load() })
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedSilently() {
        // A 1 s lifetime makes the sign-in token expire almost at once.
        StubBackend.accessTokenTtlSeconds = 1
        launch().use {
            compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
            val first = sessions.accessToken
            // Tokens issued from now on live long, so only the sign-in token expires.
            StubBackend.accessTokenTtlSeconds = 3600
            // Expiry is measured on the wall clock and not the looper's clock, so the test sleeps
            // for real.
            Thread.sleep(1_500)
            compose.onNode(hasText("Deliveries") and hasClickAction()).performClick()
            // Refreshing the Deliveries tab makes an API call that carries the expired token.
            compose.onNodeWithContentDescription("Refresh").performClick()
            compose.waitUntil(10_000) { sessions.accessToken.let { it != null && it != first } }
            // The dashboard stays on screen, so the refresh happened without sending the user back
            // to sign-in.
            compose.onNodeWithText("Harbor Hardware").assertIsDisplayed()
        }
    }

    @Test
    fun aRefusedRefreshEndsOnSignInWithSessionExpired() {
        launch().use {
            compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
            // After this, StubBackend refuses every refresh token it issued earlier.
            StubBackend.expireSessions()
            // Opening the Alerts tab polls the backend at once.
            compose.onNode(hasText("Alerts") and hasClickAction()).performClick()
            compose.waitForText("Session expired — sign in again.")
            compose.onNodeWithText("Sign in to your shop").assertIsDisplayed()
        }
    }

    /** Keeps tokens in memory, for the session manager's rules. */
    private class MemoryTokenStore : TokenStore {
        var tokens: StoredTokens? = null
        override suspend fun load() = tokens
        override suspend fun save(tokens: SupabaseTokenResponse) {
            this.tokens = StoredTokens(tokens.access_token, tokens.refresh_token, tokens.expires_at)
        }
        /**
         * The two-factor flag is not needed by these rules, so it is ignored.
         */
        override suspend fun setTwoFactorPassed(passed: Boolean) {}
        override suspend fun clear() { tokens = null }
    }

    @Test
    fun refreshTokensReusesANewerTokenKeepsTheSessionOfflineAndSignsOutWhenRefused() = runBlocking {
        // Uses the app's auth client but a separate manager and store, so only this manager's
        // state is checked.
        val auth = MerchantGraph.apiClient(app.context).supabaseAuth
        val store = MemoryTokenStore()
        val manager = SessionManager(store, auth)
        manager.adopt(auth.signInWithPassword(SupabaseLoginRequest("shop@vybz.test", PASSWORD)))
        val stale = manager.accessToken!!
        // Refreshing with the current token returns a new one.
        val fresh = manager.refreshTokens(stale)!!
        assertNotEquals(stale, fresh)
        // A caller still holding the old token gets the current one; the stand-in would have
        // rotated it again had the refresh been sent.
        assertEquals(fresh, manager.refreshTokens(stale))
        assertEquals(fresh, store.tokens?.accessToken)

        // A refresh that can't reach the server fails, but the session and its tokens stay.
        StubBackend.stop()
        // null marks the failure. The lines after it check that nothing was cleared.
        assertNull(manager.refreshTokens(fresh))
        assertEquals(fresh, manager.accessToken)
        assertEquals(fresh, store.tokens?.accessToken)
        StubBackend.start()

        StubBackend.expireSessions()
        // A refresh the server refuses ends the session, clearing both the current session and the
        // stored tokens.
        assertNull(manager.refreshTokens(fresh))
        assertNull(manager.current)
        assertNull(store.tokens)
    }
}
