/*
 * Tests CreditViewModel's top-up polling through a real MerchantRepository over Retrofit.
 * CountingApi wraps the real API so it can count status checks and throw on the first ones. The
 * polling timer runs on the main looper's clock while HTTP answers arrive on other threads. So
 * tick moves the clock forward by one 3 s interval and then spins awaitMain until that check's
 * answer is counted. StubBackend.settle changes a transaction's status between ticks.
 */
package shop.vybz.merchant.ui.credit

import android.os.Looper
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.merchant.AppRule
import shop.vybz.merchant.PASSWORD
import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.core.merchant.MerchantApi
import shop.vybz.merchant.core.merchant.MerchantRepository
import shop.vybz.merchant.core.merchant.RetrofitMerchantApi
import shop.vybz.merchant.core.network.SupabaseLoginRequest
import stub.backend.StubBackend

/** The MMG top-up polling branches of [CreditViewModel], on the real repository against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CreditViewModelTest {
    @get:Rule
    val app = AppRule()

    /** The real API, counting answered status checks and failing the first [failures] of them. */
    private class CountingApi(private val real: MerchantApi, var failures: Int = 0) : MerchantApi by real {
        // Counts every answered check, including the ones that throw afterwards.
        var checks = 0
        override suspend fun transactionStatus(transactionId: String): String? {
            // The real call runs first, so even a failing check reaches the server before the
            // exception. Post-decrement compares the old value, so failures = 2 throws on the
            // first two checks only.
            val status = real.transactionStatus(transactionId)
            checks++
            if (failures-- > 0) throw IOException("offline")
            return status
        }
    }

    private fun viewModel(failures: Int = 0): Pair<CreditViewModel, CountingApi> {
        val client = MerchantGraph.apiClient(app.context)
        // The shop account's session is adopted on the shared client before the repository is
        // built on client.api.
        runBlocking {
            client.sessions.adopt(client.supabaseAuth.signInWithPassword(SupabaseLoginRequest("shop@vybz.test", PASSWORD)))
        }
        val api = CountingApi(RetrofitMerchantApi(client.api), failures)
        return CreditViewModel(MerchantRepository(api), client.moshi) to api
    }

    /** Runs the main looper until [done], while the network answers on its own threads. */
    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails with IllegalStateException once 10 s of wall time have passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives the network threads time to answer between runs of the main looper.
            Thread.sleep(5)
        }
    }

    /** Advances the clock by one 3 s interval and waits for that status check to be answered. */
    private fun tick(api: CountingApi) {
        val before = api.checks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        awaitMain { api.checks > before }
    }

    private fun startTopup(vm: CreditViewModel, amount: Long): String {
        vm.refresh()
        awaitMain { vm.ui.value.credit != null }
        vm.startTopup(amount)
        awaitMain { vm.ui.value.payment != null }
        return vm.ui.value.payment!!.transactionId
    }

    @Test
    fun completedCreditsTheBalanceFailedReportsAndOtherAmountsAreRefused() {
        val (vm, api) = viewModel()
        // 1234 is not a package amount, so the state stays equal to a fresh CreditUiState.
        vm.startTopup(1234) // not a package: nothing happens
        assertEquals(CreditUiState(), vm.ui.value)

        val tx = startTopup(vm, 5000)
        assertEquals(5000L, vm.ui.value.payment!!.feeAmount)
        tick(api)
        assertNotNull(vm.ui.value.payment) // still pending
        StubBackend.settle(tx, "completed")
        tick(api)
        awaitMain { vm.ui.value.payment == null }
        assertEquals(6000L, vm.ui.value.credit!!.balance)
        assertEquals("Top-up complete — your balance is updated.", vm.ui.value.info)

        // Settling right after starting means the very next check sees "failed", and the balance
        // stays at 6000.
        StubBackend.settle(startTopup(vm, 1000), "failed")
        tick(api)
        awaitMain { vm.ui.value.payment == null }
        assertEquals(6000L, vm.ui.value.credit!!.balance)
        assertEquals("The MMG payment didn't go through — no credit was added.", vm.ui.value.error)
    }

    @Test
    fun failedChecksKeepPollingAndPollingGivesUpAfterOneHundredChecks() {
        val (vm, api) = viewModel(failures = 2)
        startTopup(vm, 1000)
        // 99 checks are made and two of them throw, yet polling keeps going.
        repeat(99) { tick(api) } // two of them failed
        assertNotNull(vm.ui.value.payment)
        tick(api)
        awaitMain { vm.ui.value.payment == null }
        // Polling stops on the 100th check and sets neither info nor error. The 30 s that follow
        // add no further checks.
        assertEquals(100, api.checks)
        assertNull(vm.ui.value.info)
        assertNull(vm.ui.value.error)
        // Later time brings no more checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(100, api.checks)
    }
}
