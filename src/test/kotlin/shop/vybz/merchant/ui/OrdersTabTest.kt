/*
 * Tests the Orders tab through MainActivity after signing in as the seeded shop account, on the
 * server data held by StubBackend. Orders form a lazy list keyed by transaction id, filled a page
 * at a time with "Load more", and the order and dispatch sheets show as dialogs. The helpers find
 * a card by its "#TX-…" text plus a fragment of its content, look only inside dialogs for sheet
 * buttons, and retry scrolling to a key until that order has loaded. Dispatch tests check the
 * per-item credit charge and the pending-payment path, whose transactions StubBackend lists.
 */
package shop.vybz.merchant.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import shop.vybz.merchant.AppRule
import shop.vybz.merchant.MainActivity
import shop.vybz.merchant.signIn
import shop.vybz.merchant.ui.merchant.OrdersViewModel
import shop.vybz.merchant.waitForText
import stub.backend.StubBackend

/** The Orders tab (job 8), run from MainActivity against the stand-in as the shop vendor. */
@RunWith(RobolectricTestRunner::class)
// Not w411dp: at that width an AlertDialog holding a text field never lets Compose go idle under Robolectric.
@Config(qualifiers = "h2000dp")
class OrdersTabTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    /**
     * Stays null until openOrders runs, so close() only closes a scenario that was launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() {
        scenario?.close()
    }

    private fun openOrders() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
        compose.onNodeWithText("Orders").performClick()
        // The sales summary line appearing shows the first page has loaded.
        compose.waitForText("Sales:")
    }

    /**
     * The orders list is the one node that can scroll to an index.
     */
    private val list get() = compose.onNode(hasScrollToIndexAction())
    /**
     * Limits the match to a dialog, so a sheet button is not confused with the same text on the
     * tab underneath.
     */
    private fun inSheet(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * A card's texts are merged into one node, so it matches both its id and a fragment of its
     * content.
     */
    private fun card(tx: String, text: String) = compose.onNode(hasText("#$tx") and hasText(text, substring = true))
    private fun dispatchButton(tx: String) = compose.onNode(hasText("Dispatch rider") and hasAnyAncestor(hasText("#$tx")))
    /**
     * Scrolling to a key that has not loaded yet fails, so the scroll is retried until it succeeds
     * or 10 seconds pass.
     */
    private fun waitForKey(tx: String) = compose.waitUntil(10_000) { runCatching { list.performScrollToKey(tx) }.isSuccess }
    /**
     * Exact-text match, unlike waitGone in the inventory tests.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun firstPageShowsWithTheSummary() {
        openOrders()
        compose.onNodeWithText("Sales: $270,764 · 16 paid order(s)").assertExists()
        card("TX-2035", "Pending · Delivery").assertExists()
        // The second order on the first page, checked by its total.
        card("TX-2034", "$6,090").assertExists()
    }

    @Test fun loadMoreAppendsTheNextPageAndStopsAtTheLast() {
        openOrders()
        list.performScrollToNode(hasText("Load more"))
        compose.onNodeWithText("Load more").performClick()
        waitForKey("TX-2007") // last order of page 2
        list.performScrollToNode(hasText("Load more"))
        compose.onNodeWithText("Load more").performClick()
        waitForKey("TX-2001") // last order of page 3, the last page
        // After the last page no "Load more" button is left.
        compose.onAllNodesWithText("Load more").assertCountEquals(0)
        // TX-2022 spans pages 1 and 2: one card with both lines.
        list.performScrollToKey("TX-2022")
        // One card holds the lines from both pages, not two cards with the same id.
        card("TX-2022", "Claw Hammer 16oz × 1").assert(hasText("LED Bulb 9W × 2"))
        list.performScrollToKey("TX-2035") // page 1 is still there
    }

    @Test fun aFilterReloadsWithOnlyThatStatus() {
        openOrders()
        compose.onNodeWithText("Shipped").performClick()
        // The pending TX-2035 leaving the list shows the reload has replaced the first page.
        gone("#TX-2035")
        compose.onAllNodesWithText("#TX-", substring = true).assertCountEquals(5)
        compose.onAllNodesWithText("Shipped · ", substring = true).assertCountEquals(5)
        compose.onAllNodesWithText("Load more").assertCountEquals(0)
        // A filter picked while a reload is still running gets its own load.
        scenario!!.onActivity { ViewModelProvider(it)[OrdersViewModel::class.java].run { refresh(); setFilter(null) } }
        waitForKey("TX-2035")
    }

    @Test fun aStatusStepOnATwoLineOrderUpdatesBothLines() {
        openOrders()
        compose.onNodeWithText("#TX-2034").performClick()
        // A pending delivery order opens in its dispatch view; Back shows the order.
        compose.waitForText("Dispatch a rider")
        inSheet("Back").performScrollTo().performClick()
        inSheet("Mark processing").performScrollTo().performClick()
        // Two "Processing" texts in the sheet, one for each line of the order.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Processing") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 2 }
        // The next step is offered once both lines are processing.
        inSheet("Mark shipped").assertExists()
        inSheet("Close").performClick()
        // The server holds both lines at processing.
        compose.onNodeWithText("Processing").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("#TX-2034") and hasText("Processing · Delivery")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun approvingAndDecliningACancellationRequestRemovesIt() {
        openOrders()
        compose.onNodeWithText("Reason: Found it cheaper nearby.").assertExists() // 502, listed first
        // Approves the first request, the one with that reason.
        compose.onAllNodesWithText("Approve")[0].performClick()
        gone("Reason: Found it cheaper nearby.")
        // The approved request cancels its order.
        card("TX-2031", "Cancelled · Delivery").assertExists()
        compose.onNodeWithText("Decline").performClick()
        compose.onNodeWithText("Note to the customer (optional)").performTextInput("Already packed")
        compose.onNodeWithText("Decline request").performClick()
        // With no requests left, their section heading is removed too.
        gone("Cancellation requests")
    }

    @Test fun creditDispatchCreatesTheJobUntilTheCreditRunsShort() {
        openOrders()
        dispatchButton("TX-2033").performClick()
        compose.waitForText("Suggested")
        compose.onNode(hasText("Ravi Doodnauth") and hasText("Suggested")).assertExists()
        // The sheet shows the balance and the per-item fee before dispatching.
        inSheet("Balance $1,000 · $200 per item").assertExists()
        inSheet("Dispatch").performScrollTo().performClick()
        gone("Dispatch a rider")
        // The dispatch button leaves TX-2033's card once a rider is dispatched.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Dispatch rider") and hasAnyAncestor(hasText("#TX-2033"))).fetchSemanticsNodes().isEmpty() }
        // 600 of the 1,000 is gone; TX-2034's three items cost 600 more than the 400 left.
        dispatchButton("TX-2034").performClick()
        compose.waitForText("Suggested")
        inSheet("Balance $400 · $200 per item").assertExists()
        inSheet("Dispatch").performScrollTo().performClick()
        // The error shows and the sheet stays open, so nothing was dispatched.
        compose.waitForText("Not enough delivery credit — top up or pay over MMG.")
        inSheet("Dispatch a rider").assertExists()
    }

    @Test fun mmgDispatchShowsThePendingDialogAndCancelPaymentCancelsTheJob() {
        openOrders()
        dispatchButton("TX-2031").performClick()
        compose.waitForText("Suggested")
        // Choosing the pay-over option before Dispatch takes the pending-payment path instead of
        // charging credit.
        inSheet("Pay over MMG").performScrollTo().performClick()
        inSheet("Dispatch").performScrollTo().performClick()
        compose.waitForText("Waiting for payment")
        compose.onNodeWithText("Dispatch fee: $200").assertExists()
        // The dispatch created exactly one pending transaction.
        assertEquals(1, StubBackend.pendingTransactions().size)
        compose.onNodeWithText("Cancel payment").performClick()
        compose.waitForText("Payment cancelled — the delivery was not dispatched.")
        // Cancelling the payment removes the pending transaction and brings back the order's
        // dispatch button.
        assertEquals(emptyList<String>(), StubBackend.pendingTransactions())
        dispatchButton("TX-2031").assertExists()
    }
}
