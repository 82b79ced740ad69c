/*
 * Drives the dashboard's overview, credit and alerts screens through MainActivity under
 * Robolectric, on a tall screen so that long columns are fully composed. Each test signs in as a
 * seeded account, acts on the Compose tree and checks the texts built from StubBackend's data, and
 * some tests change that data mid-test with settle or addSale. Network results are delivered on
 * the main looper, so the waits idle it, and idle() also moves Robolectric's clock forward so that
 * timed polls fire without real waiting. withActivity closes the activity at the end of every
 * test, for the reason given on it.
 */
package shop.vybz.merchant.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import shop.vybz.merchant.AppRule
import shop.vybz.merchant.MainActivity
import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.signIn
import shop.vybz.merchant.ui.merchant.AlertsViewModel
import shop.vybz.merchant.util.MenuWindow
import shop.vybz.merchant.waitForText
import stub.backend.StubBackend

/** Job 6 (Overview), job 10 (Credit) and the foreground part of job 11 (Alerts), from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DashboardTest {
    /**
     * AppRule sits outside the compose rule in the chain, so it is set up before the compose rule
     * and torn down after it.
     */
    private val app = AppRule()
    /**
     * An empty compose rule, because the tests launch MainActivity themselves through
     * ActivityScenario.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /** A bottom tab (its label is also a title or a card label elsewhere). */
    private fun tab(label: String): SemanticsNodeInteraction =
        compose.onNode(hasText(label) and hasClickAction())

    /** Waits for [done], running what the main looper has due (results of network calls land there). */
    private fun waitOnMain(done: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Runs [block] on MainActivity, then closes it: the cleared view models cancel an alerts poll
     * still in flight, whose DataStore write would otherwise wait forever for this test's main
     * thread and block the next test's reset of the store.
     */
    private fun withActivity(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use(block)

    /**
     * idleFor advances Robolectric's clock by that many seconds and runs every task due in that
     * time, including the delayed polls.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun overviewShowsEarningsCreditAndStockAndOpensCredit() {
        withActivity {
            compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
            // Delivered sales of the seed: 16 transactions.
            compose.waitForText("$270,764")
            // The breakdown adds up: 232,400 + 6,500 + 31,864 = 270,764.
            compose.waitForText("Items $232,400 · Delivery $6,500 · Tax (pass-through) $31,864 · 16 paid order(s)")
            compose.waitForText("$1,000") // credit balance
            compose.onNodeWithText("Pays the $200/item dispatch fee — tap to top up").assertExists()
            compose.waitForText("live catalog")
            // The number of products in the live catalog card.
            compose.onNodeWithText("10").assertExists() // products
            compose.onNodeWithText("4 low · 1 out").assertExists()
            // The today's-menu card is absent from this shop's overview; the restaurant test below
            // finds it.
            compose.onNodeWithText("On today's menu").assertDoesNotExist()

            // Tapping the credit card opens the credit screen, whose balance title confirms the
            // navigation.
            compose.onNodeWithText("Delivery credit").performClick()
            compose.waitForText("Delivery credit balance")
        }
    }

    @Test
    fun restaurantOverviewCountsTodaysMenu() {
        withActivity {
            compose.signIn("resto@vybz.test", expect = "Lagoon Kitchen")
            // The count uses the same day key as the app, so the expected number follows the day
            // the test runs.
            val today = MenuWindow.todayMenuKey()
            @Suppress("UNCHECKED_CAST")
            val expected = StubBackend.productsOf("resto@vybz.test")
                .count { (it["menu_days"] as List<String>?)?.contains(today) ?: true }
            compose.waitForText("dishes orderable today")
            // The sibling condition ties the number to the today's-menu card, not to another card
            // showing the same digits.
            compose.onNode(hasText(expected.toString()) and hasAnySibling(hasText("On today's menu"))).assertExists()
            // The restaurant's per-item dispatch fee, shown where the shop shows $200.
            compose.waitForText("$150/item")
        }
    }

    @Test
    fun creditTopUpPollsUntilSettledAndCanBeDismissed() {
        withActivity {
            compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
            tab("Credit").performClick()
            compose.waitForText("costs $200 per item")
            // The balance and the $1,000 package share their text; only the package is clickable.
            compose.onNode(hasText("$1,000") and hasClickAction().not()).assertExists() // the balance, not a package

            // Buying the $5,000 package opens the pending-payment dialog with that amount.
            compose.onNode(hasText("$5,000") and hasClickAction()).performClick()
            compose.waitForText("Top-up amount: $5,000")
            repeat(3) { idle(3) } // the stand-in answers pending; the dialog stays
            compose.onNodeWithText("Buying credit").assertExists()
            // Settles the newest pending transaction, the one this top-up created, as completed.
            StubBackend.settle(StubBackend.pendingTransactions().last(), "completed")
            // Each round moves the clock 3 seconds so the next status poll runs, until the success
            // message appears.
            compose.waitUntil(10_000) {
                idle(3)
                compose.onAllNodesWithText("Top-up complete — your balance is updated.").fetchSemanticsNodes().isNotEmpty()
            }
            // The new balance is 1,000 + 5,000.
            compose.onNodeWithText("$6,000").assertExists()
            compose.onNodeWithText("Buying credit").assertDoesNotExist()

            // After the top-up the balance reads $6,000, so the only $1,000 node left is the
            // package.
            compose.onNode(hasText("$1,000") and hasClickAction()).performClick()
            compose.waitForText("Top-up amount: $1,000")
            // Cancelling only closes the window; the message says a later payment still adds the
            // credit.
            compose.onNodeWithText("Cancel payment").performClick()
            compose.waitForText("Payment window closed — if you complete the MMG payment later, the credit still lands.")
            compose.onNodeWithText("Buying credit").assertDoesNotExist()
        }
    }

    @Test
    fun alertsRaiseBadgeBannerAndOneNotificationThenOpeningClears() {
        // Without this permission no notification would be posted, and the count checks would be
        // meaningless.
        shadowOf(app.context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        withActivity { scenario ->
            // The tab's icon (with its badge) is cleared from semantics under its label: read the badge's count.
            fun badge(): Int {
                // -1 stays if onActivity never ran, which the assertions would catch.
                var n = -1
                scenario.onActivity { n = ViewModelProvider(it)[AlertsViewModel::class.java].ui.value.unseenOrders }
                return n
            }
            compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
            // The first poll only records the baseline (seed sales and the products already low).
            waitOnMain { runBlocking { MerchantGraph.alertsStore(app.context).snapshot().bootstrapped } }
            assertEquals(0, notifications.allNotifications.size)

            // Until the Alerts tab is first opened and left, the minute polls run on every tab.
            tab("Products").performClick()
            // Scrolls the lazy product list to the item keyed 107, so its card and stock button
            // are composed before the search by test tag.
            compose.onNode(hasScrollToKeyAction()).performScrollToKey(107L)
            compose.onNode(hasText("Stock") and hasClickAction() and hasAnyAncestor(hasTestTag("product-107"))).performClick()
            // Setting the stock to 3 puts this product into the low-stock range that the next poll
            // reports.
            compose.onNode(hasSetTextAction() and hasText("Stock")).performTextReplacement("3")
            compose.onNodeWithText("Save").performClick()
            compose.waitForText("Stock: 3")
            // A sale of two units of product 105; its id later names the order in the notification
            // text.
            val saleId = StubBackend.addSale("shop@vybz.test", 105, 2)
            idle(60) // the next foreground poll
            waitOnMain { notifications.allNotifications.isNotEmpty() }
            // One unseen order: the sale added above, and not the seeded sales recorded in the
            // baseline.
            assertEquals(1, badge())
            val posted = notifications.allNotifications.single()
            // The new order and the stock alert share a single notification, as single() also
            // demands.
            assertEquals("New order · stock alert", posted.extras.getString(Notification.EXTRA_TITLE))
            // PVC pipe: 2 × $900 + 14% tax + $500 delivery.
            assertEquals("Order …${"TX-$saleId".takeLast(6)} — 2 item(s), $2,552", posted.extras.getString(Notification.EXTRA_TEXT))
            tab("Overview").performClick()
            // The overview shows the same low-stock line that the poll found.
            compose.waitForText("Low stock: Exterior Paint 1 gal (3 left)")

            tab("Alerts").performClick()
            // Opening the Alerts tab marks the orders seen, so both the text and the badge fall to
            // zero.
            compose.waitForText("0 new order(s) since you last looked")
            assertEquals(0, badge())
            compose.onNodeWithText("Low stock: Exterior Paint 1 gal (3 left)").assertExists()
            compose.onNodeWithText("Last checked at", substring = true).assertExists()
        }
    }
}
