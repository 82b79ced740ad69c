/*
 * Signs the shop account in through the API client, seeds three presets in the device store and
 * then builds DeliveriesViewModel, whose refresh uploads them. The test polls the view model's
 * preset list, idling the main looper between checks, until the uploaded one appears, and then
 * checks both the store and the server. A preset whose name the server already has is dropped, a
 * new one is uploaded, and one the server refuses stays on the device.
 */
package shop.vybz.merchant.ui.deliveries

import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.merchant.AppRule
import shop.vybz.merchant.PASSWORD
import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.core.dispatch.SavedDispatch
import shop.vybz.merchant.core.dispatch.SavedDispatchStore
import shop.vybz.merchant.core.merchant.MerchantRepository
import shop.vybz.merchant.core.merchant.RetrofitMerchantApi
import shop.vybz.merchant.core.network.SupabaseLoginRequest

/** The move of on-device presets to the server, run by [DeliveriesViewModel]'s refresh. */
@RunWith(RobolectricTestRunner::class)
class PresetMigrationTest {
    @get:Rule val app = AppRule()

    @Test
    fun localPresetsAreUploadedOrDroppedWhenOnTheServerAndKeptWhenTheUploadFails() {
        val client = MerchantGraph.apiClient(app.context)
        val store = SavedDispatchStore(app.context)
        runBlocking {
            client.sessions.adopt(client.supabaseAuth.signInWithPassword(SupabaseLoginRequest("shop@vybz.test", PASSWORD)))
            // The server has "Harbour Warehouse"; names match without regard to case.
            store.upsert(SavedDispatch("harbour WAREHOUSE", 6.70, -58.00))
            store.upsert(SavedDispatch("Corner Shop", 6.80, -58.15, dropLabel = "Side door"))
            // The server refuses a blank name, so this upload fails.
            store.upsert(SavedDispatch(" ", 6.80, -58.15))
        }
        val repo = MerchantRepository(RetrofitMerchantApi(client.api))
        // The test never calls refresh, so creating the view model must start the migration.
        val vm = DeliveriesViewModel(repo, client.moshi, client.sessions, store)

        val deadline = System.currentTimeMillis() + 10_000
        while (vm.ui.value.presets.none { it.name == "Corner Shop" }) {
            check(System.currentTimeMillis() < deadline) { "the new preset never reached the server" }
            // idle() runs the work the view model posted to the main looper, and the 20 ms sleep
            // gives the network calls time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // Only the blank-named preset, whose upload failed, is left on the device.
        assertEquals(listOf(" "), runBlocking { store.presets.first().items.map { it.name } })
        val server = runBlocking { repo.dispatchPresets() }
        // The server lists the uploaded preset first, ahead of its own two.
        assertEquals(listOf("Corner Shop", "Site Office", "Harbour Warehouse"), server.map { it.name })
        assertEquals("Side door", server[0].drop_label)
        // The server's own preset was not overwritten by the local copy.
        assertEquals(6.817, server[2].drop_lat, 0.0)
    }
}
