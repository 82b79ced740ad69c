/*
 * Tests OrdersViewModel's payment poll under Robolectric by signing the shop in, dispatching order
 * TX-2031 in mmg mode and stepping the main looper's clock by hand. Each poll() advances 3 s and
 * then spins until either the payment state has cleared or the next looper task lies in the
 * future, which means the view model has queued its next wait. StubBackend.settle sets each
 * payment's outcome, and StubBackend.expireSessions makes the status call fail.
 */
package shop.vybz.merchant.ui.merchant

import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.merchant.AppRule
import shop.vybz.merchant.PASSWORD
import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.core.merchant.MerchantRepository
import shop.vybz.merchant.core.merchant.RetrofitMerchantApi
import shop.vybz.merchant.core.network.SupabaseLoginRequest
import stub.backend.StubBackend

/**
 * The MMG payment poll of [OrdersViewModel], through the real repository against the stand-in.
 * Each poll is one 3 s step of the main looper's clock, then a wait for the status call's answer.
 */
@RunWith(RobolectricTestRunner::class)
class OrdersPaymentTest {
    @get:Rule val app = AppRule()

    /**
     * A getter, so each use asks MerchantGraph again.
     */
    private val client get() = MerchantGraph.apiClient(app.context)
    private lateinit var vm: OrdersViewModel
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun signIn() {
        signInShop()
        vm = OrdersViewModel(MerchantRepository(RetrofitMerchantApi(client.api)), client.moshi)
    }

    private fun signInShop() = runBlocking {
        client.sessions.adopt(client.supabaseAuth.signInWithPassword(SupabaseLoginRequest("shop@vybz.test", PASSWORD)))
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep lets the network answer arrive on its own thread, and idle() then runs
            // what the view model posted to the main looper.
            Thread.sleep(5)
            looper.idle()
        }
    }

    /** Dispatches TX-2031 over MMG and returns the payment's transaction id. */
    private fun dispatchOverMmg(): String {
        var done = false
        // The callback sets done once the dispatch call has answered, and the payment is then in
        // the ui state.
        vm.dispatchOrder("TX-2031", "customer", null, null, 9001, null, "mmg") { done = true }
        waitFor { done }
        return checkNotNull(vm.ui.value.payment).transactionId
    }

    /** One poll: 3 s pass, then the answer either ends the poll or the next 3 s wait is scheduled. */
    private fun poll() {
        looper.idleFor(Duration.ofSeconds(3))
        // A next task later than now means another 3 s wait is scheduled; a null payment means the
        // poll has ended.
        waitFor { vm.ui.value.payment == null || looper.nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() }
    }

    private fun dispatched() = vm.ui.value.dispatches.any { it.transaction_id == "TX-2031" }

    @Test fun aSettledPaymentEndsThePollWithItsOutcome() {
        // Each failed outcome gives the same error and no dispatch.
        for (status in listOf("failed", "expired", "cancelled")) {
            StubBackend.settle(dispatchOverMmg(), status)
            poll()
            with(vm.ui.value) {
                assertNull(payment)
                assertEquals("The MMG payment didn't go through — nothing was dispatched.", error)
            }
            assertFalse(dispatched())
        }
        val tx = dispatchOverMmg()
        poll() // still pending: the poll goes on
        assertNotNull(vm.ui.value.payment)
        StubBackend.settle(tx, "completed")
        poll()
        with(vm.ui.value) {
            assertNull(payment)
            assertEquals("Payment received — the rider has the delivery.", message)
        }
        assertTrue(dispatched())
    }

    @Test fun aFailedStatusCallKeepsPollingAndTheWindowClosesQuietlyAfter100Polls() {
        dispatchOverMmg()
        // The status call fails (401, and the refresh is refused), then the shop signs in again.
        StubBackend.expireSessions()
        poll()
        // The refused refresh leaves no access token, yet the payment stays pending.
        assertNull(client.sessions.accessToken)
        assertNotNull(vm.ui.value.payment)
        signInShop()
        // Together with the first, these make 99 polls, and the payment is still pending.
        repeat(98) { poll() }
        assertNotNull(vm.ui.value.payment)
        // The 100th poll closes the window with no message and no error.
        poll()
        with(vm.ui.value) {
            assertNull(payment)
            assertNull(message)
            assertNull(error)
        }
    }
}
