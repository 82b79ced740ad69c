/*
 * Provides a JUnit rule and shared Compose helpers for the Robolectric app tests. before() runs
 * ahead of each test: it restarts StubBackend and wipes device-side state, so every test starts
 * signed out with default data. signIn and waitForText then drive the sign-in screen through a
 * ComposeTestRule.
 */
package shop.vybz.merchant

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.core.dispatch.SavedDispatchStore
import shop.vybz.merchant.core.push.PushTokenStore
import shop.vybz.merchant.data.local.ProductDatabase
import stub.backend.StubBackend

/**
 * Outer rule of the app tests: the backend stand-in freshly seeded, nothing kept on the device
 * from an earlier test (session, alert marks, push token, on-device presets), and the host's
 * start-up part that Robolectric skips (WorkManager's initializer).
 */
class AppRule : ExternalResource() {
    val context: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        StubBackend.start()
        StubBackend.reset()
        // An hour-long access token, so no test sees its session expire unless it lowers this
        // after before() has run.
        StubBackend.accessTokenTtlSeconds = 3600
        // SynchronousExecutor runs enqueued work on the calling thread, so a test can check
        // scheduling straight away.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        runBlocking {
            MerchantGraph.apiClient(context).sessions.clear()
            MerchantGraph.alertsStore(context).reset()
            PushTokenStore.clear(context)
            val presets = SavedDispatchStore(context)
            // first() takes the current list, and each preset is removed by name; an empty store
            // skips the loop.
            presets.presets.first().items.forEach { presets.remove(it.name) }
        }
        // Room refuses the main thread; an empty table brings the demo rows back.
        thread { ProductDatabase.getInstance(context).clearAllTables() }.join()
    }
}

/**
 * The password that the seeded accounts in these tests sign in with; signIn and the token helpers
 * default to it.
 */
const val PASSWORD = "secret123"

/**
 * Matches substrings, so "Sign in" is also satisfied by a "Sign in to your shop" node. waitUntil
 * throws once the timeout passes, which is ten seconds by default.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the sign-in screen and waits for [expect] (the dashboard's business name by default). */
fun ComposeTestRule.signIn(email: String, expect: String? = null, password: String = PASSWORD) {
    waitForText("Sign in")
    // onNodeWithText matches the whole text, so these calls pick the field labels and the "Sign
    // in" button, not the longer heading.
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Sign in").performClick()
    // When expect is null the helper returns right after the click, and the caller has to do its
    // own waiting.
    if (expect != null) waitForText(expect)
}
