/*
 * Checks needsDispatch, which takes the ApiSale lines of one order and a set of transaction ids
 * that already have an active dispatch. line defaults to a pending delivery line on TX-1, so each
 * case changes only one field.
 */
package shop.vybz.merchant.ui.dashboard

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import shop.vybz.merchant.core.network.ApiSale

/** [needsDispatch]: a delivery order still at the shop and without an active dispatch. */
class NeedsDispatchTest {
    private fun line(method: String? = "delivery", status: String? = "pending", tx: String = "TX-1") =
        ApiSale(transaction_id = tx, fulfillment_method = method, delivery_status = status)

    /**
     * An empty set, meaning no order has an active dispatch.
     */
    private val none = emptySet<String>()

    @Test fun onlyAnOrderWithADeliveryLineNeedsARider() {
        assertTrue(listOf(line()).needsDispatch(none))
        assertTrue(listOf(line("pickup"), line("delivery")).needsDispatch(none))
        // A null fulfillment method counts as not being a delivery.
        assertFalse(listOf(line("pickup"), line(null)).needsDispatch(none))
        assertFalse(emptyList<ApiSale>().needsDispatch(none))
    }

    @Test fun onlyPendingOrProcessingLinesAwaitARider() {
        for (status in listOf(null, "pending", "processing")) {
            // status.toString() turns null into "null" for the failure message.
            assertTrue(status.toString(), listOf(line(status = status)).needsDispatch(none))
        }
        for (status in listOf("shipped", "out_for_delivery", "delivered")) {
            assertFalse(status, listOf(line(status = status)).needsDispatch(none))
            // One shipped line is enough to rule the order out, even next to a pending line.
            assertFalse(status, listOf(line(), line(status = status)).needsDispatch(none))
        }
        // A cancelled line leaves the rest of the order to deliver; a wholly cancelled order has nothing.
        assertTrue(listOf(line(), line(status = "cancelled")).needsDispatch(none))
        assertFalse(listOf(line(status = "cancelled"), line(status = "cancelled")).needsDispatch(none))
    }

    @Test fun anActiveDispatchOfTheOrderEndsTheNeed() {
        // An active dispatch for TX-1 ends the need. One for TX-2 does not affect this order.
        assertFalse(listOf(line(), line()).needsDispatch(setOf("TX-1")))
        assertTrue(listOf(line()).needsDispatch(setOf("TX-2")))
    }
}
