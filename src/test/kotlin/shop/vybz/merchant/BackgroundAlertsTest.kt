/*
 * Robolectric tests of the background alert paths. They cover the unique periodic poll that
 * sign-in schedules and sign-out cancels, AlertsWorker run directly against StubBackend, and the
 * Firebase messaging service's handling of incoming messages and new tokens. AppRule resets
 * backend and device state before each test. The helpers below supply sessions without the UI,
 * read notifications through the shadow NotificationManager, and set up a temporary FirebaseApp.
 * Tests that launch MainActivity drive sign-in and sign-out through Compose; the rest call the
 * worker or service methods directly.
 */
package shop.vybz.merchant

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.core.network.SupabaseLoginRequest
import shop.vybz.merchant.core.push.FirebasePush
import shop.vybz.merchant.core.push.PushTokenStore
import shop.vybz.merchant.core.push.VybzFirebaseMessagingService
import shop.vybz.merchant.core.session.DataStoreTokenStore
import shop.vybz.merchant.worker.AlertsWorker
import stub.backend.StubBackend

/** Jobs 11 (the periodic AlertsWorker) and 12 (push token and the messaging service). */
@RunWith(RobolectricTestRunner::class)
class BackgroundAlertsTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()

    /**
     * AppRule is the outer rule, so the backend and stores are reset before the Compose rule
     * starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private val shop = "shop@vybz.test"
    private val manager get() = app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(manager)

    /**
     * Returns the states of every work item under the unique name the poll is scheduled with; the
     * list is empty when nothing was ever enqueued.
     */
    private fun pollState() = WorkManager.getInstance(app.context)
        .getWorkInfosForUniqueWork("merchant_alerts_poll").get().map { it.state }

    private fun grantNotifications() = shadowOf(app.context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Builds the worker outside WorkManager and calls doWork directly, so no scheduling or
     * constraints are involved.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<AlertsWorker>(app.context).build().doWork() }

    private fun tokens() = runBlocking {
        // Gets tokens from StubBackend through a password sign-in; both session helpers below use
        // them.
        MerchantGraph.apiClient(app.context).supabaseAuth.signInWithPassword(SupabaseLoginRequest(shop, PASSWORD))
    }

    /** A live session without the UI, as a signed-in app holds it. */
    private fun liveSession() = runBlocking { MerchantGraph.apiClient(app.context).sessions.adopt(tokens()) }

    /** A session the app saved and a fresh process (as WorkManager starts one) has not loaded yet. */
    private fun savedSession() = runBlocking { DataStoreTokenStore(app.context).save(tokens()) }

    /**
     * Initialises the default FirebaseApp with minimal options and runs block. The app is deleted
     * in finally, so a failing block cannot leave Firebase set up for the next test.
     */
    private fun withFirebase(block: () -> Unit) {
        FirebaseApp.initializeApp(
            app.context,
            FirebaseOptions.Builder().setApplicationId("1:123:android:abc").setProjectId("p")
                .setApiKey("AIzaFake").setGcmSenderId("123").build(),
        )
        try { block() } finally { FirebaseApp.getInstance().delete() }
    }

    /**
     * Polls check every 50 ms; after ten seconds it fails with "Timed out waiting for <what>".
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * Read the title and body text that a posted notification carries in its extras.
     */
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun signingInSchedulesTheAlertsPollAndSigningOutCancelsIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signIn(shop, expect = "Harbor Hardware")
            // The test WorkManager starts a period at once, so the poll may already be running.
            assertTrue(pollState().single() in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
            compose.onNodeWithContentDescription("Sign out").performClick()
            compose.waitForText("Sign in to your shop")
            // Cancelling keeps the work record, so the list still holds a single entry, now
            // CANCELLED.
            assertEquals(listOf(WorkInfo.State.CANCELLED), pollState())
        }
    }

    @Test
    fun theWorkerPostsNewOrdersOnlyWithASessionAndPermission() {
        // Signed out: nothing to poll.
        assertEquals(Result.success(), runWorker())
        savedSession()
        assertEquals(Result.success(), runWorker()) // the baseline
        // bootstrapped shows that the baseline reached the alerts store; the next run compares
        // against it.
        assertTrue(runBlocking { MerchantGraph.alertsStore(app.context).snapshot().bootstrapped })
        StubBackend.addSale(shop, productId = 105, quantity = 2)
        assertEquals(Result.success(), runWorker())
        // The sale is seen, but posting needs POST_NOTIFICATIONS, which has not been granted yet.
        assertTrue("posted without POST_NOTIFICATIONS", notifications.allNotifications.isEmpty())

        grantNotifications()
        StubBackend.addSale(shop, productId = 105, quantity = 1)
        assertEquals(Result.success(), runWorker())
        // single() also proves that the sale seen while the permission was missing is not posted
        // late.
        val posted = notifications.allNotifications.single()
        assertEquals("New order", posted.title)
        assertEquals("merchant_alerts", posted.channelId)

        // With the backend down the worker asks WorkManager to retry; finally restarts the backend
        // even if the assertion fails.
        StubBackend.stop()
        try {
            assertEquals(Result.retry(), runWorker())
        } finally {
            StubBackend.start()
        }
    }

    @Test
    fun signInRegistersThePushTokenOnlyWhenFirebaseIsSetUp() {
        // Stores a token locally as if FCM had already delivered one.
        val saveToken = { runBlocking { PushTokenStore.save(app.context, "fcm-token-1") } }
        saveToken()
        ActivityScenario.launch(MainActivity::class.java).use {
            // No FirebaseApp is initialised yet, so sign-in must not upload the stored token.
            assertFalse(FirebasePush.isAvailable())
            compose.signIn(shop, expect = "Harbor Hardware")
            assertEquals(emptySet<String>(), StubBackend.pushTokens(shop))
            compose.onNodeWithContentDescription("Sign out").performClick()
            compose.waitForText("Sign in to your shop")

            withFirebase {
                assertTrue(FirebasePush.isAvailable())
                saveToken() // sign-out removed it
                compose.signIn(shop, expect = "Harbor Hardware")
                // The upload happens after sign-in completes, so the test waits for it instead of
                // asserting at once.
                compose.waitUntil(10_000) { StubBackend.pushTokens(shop) == setOf("fcm-token-1") }
                compose.onNodeWithContentDescription("Sign out").performClick()
                compose.waitForText("Sign in to your shop")
                // Sign-out removes the token from the backend and from local storage alike.
                assertEquals(emptySet<String>(), StubBackend.pushTokens(shop))
                assertNull(runBlocking { PushTokenStore.token(app.context) })
            }
        }
    }

    @Test
    fun theMessagingServicePostsPushAlerts() {
        // The merged manifest hands FCM's messaging event to the app's service, not the library's.
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.context.packageName)
        // Compares against the resolved class name, so the test fails if another service wins the
        // intent.
        assertEquals(VybzFirebaseMessagingService::class.java.name,
            app.context.packageManager.resolveService(event, 0)?.serviceInfo?.name)
        grantNotifications()
        val service = Robolectric.buildService(VybzFirebaseMessagingService::class.java).create().get()
        fun receive(vararg data: Pair<String, String>): Notification? {
            // cancelAll clears earlier posts, so singleOrNull sees only this message's
            // notification, or null when none was posted.
            manager.cancelAll()
            service.onMessageReceived(RemoteMessage.Builder("x").setData(data.toMap()).build())
            return notifications.allNotifications.singleOrNull()
        }
        assertEquals("New order", receive("type" to "new_order")?.title)
        assertEquals("Your rider has your order — in transit",
            receive("type" to "job_update", "status" to "picked_up")?.text)
        // A job status the service does not recognise falls back to a generic delivery text.
        assertEquals("Delivery update — open Vybz Merchant", receive("type" to "job_update", "status" to "lost")?.text)
        // A message type the service does not handle posts nothing.
        assertNull(receive("type" to "promo"))
    }

    @Test
    fun aNewPushTokenIsSavedAndUploaded() {
        // The session is already loaded, so the new token can be uploaded at once.
        liveSession()
        withFirebase {
            Robolectric.buildService(VybzFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-2")
            // The upload may finish after onNewToken returns, which is why the test polls.
            waitFor("the token upload") { StubBackend.pushTokens(shop) == setOf("fcm-token-2") }
            assertEquals("fcm-token-2", runBlocking { PushTokenStore.token(app.context) })
        }
    }
}
