/*
 * Runs MainActivity under Robolectric with a screen 2000dp high, signs in a shop account against
 * StubBackend and exercises the Deliveries tab end to end: listing, dispatching, refusals,
 * cancelling, presets, paying in mmg mode and opening the picker from shared maps links. The
 * Compose rule is empty and attaches to whatever activity launch() starts. Every launched scenario
 * is kept and closed after the test. Checks go by visible text, and controls inside a dialog are
 * found through inDialog, which requires a dialog ancestor so that the tab behind the dialog
 * cannot match.
 */
package shop.vybz.merchant.ui.deliveries

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import shop.vybz.merchant.core.dispatch.SavedDispatch
import shop.vybz.merchant.core.dispatch.SavedDispatchStore
import shop.vybz.merchant.signIn
import shop.vybz.merchant.waitForText
import stub.backend.StubBackend

/** The Deliveries tab as the shop vendor runs it from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DeliveriesTabTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()

    /**
     * The chain puts app outside compose, so app is set up first and torn down last.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    // Closed after each test: an activity left running (its map, its polling) keeps the next test's
    // Compose from getting idle.
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    private fun launch(intent: Intent? = null) {
        // Passing an intent lets a test start the activity with a shared link; without one the
        // activity opens plainly.
        scenarios += if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    private fun openDeliveries() {
        launch()
        compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
        // Matching both the text and selectability picks the tab itself rather than other nodes
        // that read "Deliveries".
        compose.onNode(hasText("Deliveries") and isSelectable()).performClick()
        // The credit line shows that the tab's data has loaded, starting each test at $1,000 with
        // $200 charged per item.
        compose.waitForText("Credit: $1,000 · $200 per item")
    }

    private fun openNewDelivery() {
        compose.onAllNodesWithText("New delivery")[0].performClick()
        compose.waitForText("Search products")
    }

    /** Opens the picker on the default centre (inside the zone) and uses it. */
    private fun pinDefaultCentre() {
        compose.onNodeWithText("Pick on map").performScrollTo().performClick()
        settle()
        compose.onNodeWithText("Use this location").performClick()
        // The pin line appearing confirms that the picker closed and handed its centre to the
        // delivery dialog.
        compose.waitForText("Pin: 6.80")
    }

    private fun settle() {
        compose.waitForIdle()
        // Two seconds of main-looper time between two Compose idles let the map's animations
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.waitForIdle()
    }

    /**
     * For example, inDialog("Cancel") matches the dialog's button and not the job card's Cancel in
     * the list behind it.
     */
    private fun inDialog(text: String) = hasText(text, substring = true) and hasAnyAncestor(isDialog())

    /**
     * Substring matching lets callers give only a prefix such as "Claw Hammer 16oz — " and ignore
     * the price after it.
     */
    private fun tap(text: String) = compose.onNode(inDialog(text)).performScrollTo().performClick()

    @Test
    fun tabListsTheActiveCarrierJobs() {
        openDeliveries()
        compose.waitForText("Paint samples for site office")
        compose.onNodeWithText("Status: dispatched").assertExists()
        compose.onNodeWithText("Dispatched 2025-04-28 06:00").assertExists()
        // The order job (701) and the delivered one (703) are not carrier jobs in flight.
        compose.onNodeWithText("Garden Hose", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Spare keys").assertDoesNotExist()
    }

    @Test
    fun newDeliveryWithTwoProductsIsPaidFromCreditAndListed() {
        openDeliveries()
        openNewDelivery()
        compose.waitForText("Claw Hammer 16oz — $3,500")
        tap("Claw Hammer 16oz — ")
        // Tapping the product added one; this raises it to two.
        compose.onNodeWithContentDescription("More Claw Hammer 16oz").performClick()
        // A partial name narrows the product list to the gloves.
        compose.onNodeWithText("Search products").performTextInput("glov")
        tap("Work Gloves — ")
        // The description is built from the basket as "count × name" entries joined by commas.
        compose.onNodeWithText("Rider sees: 2 × Claw Hammer 16oz, 1 × Work Gloves").assertExists()
        pinDefaultCentre()
        tap("Marcus Ali")
        compose.onNodeWithText("Dispatch").performClick()
        // The dialog counts as closed, and the dispatch as accepted, once its search field is
        // gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Search products").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("2 × Claw Hammer 16oz, 1 × Work Gloves")
        // Three items at $200 each come off the $1,000 credit.
        compose.waitForText("Credit: $400 · $200 per item")
        // Credit and Overview, loaded when the dashboard opened, show the new balance on being selected.
        for (tab in listOf("Credit", "Overview")) {
            compose.onNode(hasText(tab) and isSelectable()).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("$400").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun incompleteDeliveryIsRefusedInTheDialog() {
        openDeliveries()
        openNewDelivery()
        // The refusals come in order: items or a note first, then the pin, then the rider, then
        // the server's credit check.
        compose.onNodeWithText("Dispatch").performClick()
        compose.onNodeWithText("Add at least one item or a note").assertExists()
        tap("Claw Hammer 16oz — ")
        // Five more on top of the first make six hammers.
        repeat(5) { compose.onNodeWithContentDescription("More Claw Hammer 16oz").performClick() }
        compose.onNodeWithText("Dispatch").performClick()
        compose.onNodeWithText("Drop a pin for the delivery").assertExists()
        pinDefaultCentre()
        compose.onNodeWithText("Dispatch").performClick()
        compose.onNodeWithText("Choose a rider").assertExists()
        tap("Marcus Ali")
        // Six items at $200 need $1,200 of credit; the server's refusal shows in the dialog.
        compose.onNodeWithText("Dispatch").performClick()
        compose.waitForText("Not enough delivery credit — top up or pay over MMG.")
        // The search field still being there shows that the dialog stayed open after the server
        // refused.
        compose.onNodeWithText("Search products").assertExists()
    }

    @Test
    fun cancellingAJobRemovesIt() {
        openDeliveries()
        compose.waitForText("Paint samples for site office")
        // No dialog is open, so this is the job card's Cancel.
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForText("No active deliveries")
        // The credit paid for it comes back.
        compose.waitForText("Credit: $1,200 · $200 per item")
    }

    @Test
    fun savedPresetIsOfferedNextTimeAndCanBeDeleted() {
        openDeliveries()
        openNewDelivery()
        pinDefaultCentre()
        compose.onNodeWithText("Drop label").performTextInput("Yard gate")
        compose.onNodeWithText("Preset name").performTextInput("Back Yard")
        // The label and the name are typed before saving, so the preset keeps the pin, the drop
        // label and the name together.
        tap("Save as preset")
        compose.onNode(inDialog("Cancel")).performClick()
        openNewDelivery()
        // Presets load asynchronously, so the test waits for the saved one to appear in the
        // reopened dialog.
        compose.waitUntil(10_000) { compose.onAllNodes(inDialog("Back Yard")).fetchSemanticsNodes().isNotEmpty() }
        // A new dialog starts with no pin; only applying the preset fills one in.
        compose.onNodeWithText("No pin yet").assertExists()
        tap("Back Yard")
        compose.onNodeWithText("Pin: 6.80", substring = true).assertExists()
        // hasSetTextAction picks the editable drop-label field, which shows the preset filled it
        // and did not just list the label.
        compose.onNode(hasText("Yard gate") and hasSetTextAction()).assertExists()
        compose.onNodeWithContentDescription("Delete preset Back Yard").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Back Yard").fetchSemanticsNodes().isEmpty() }
        // The server's own preset is still offered after the local one is deleted.
        compose.onNodeWithText("Harbour Warehouse").assertExists()
    }

    @Test
    fun presetSavedOnTheDeviceIsUploadedOnRefreshAndRemovedLocally() {
        val store = SavedDispatchStore(app.context)
        // The preset is written straight to the device store before the activity launches.
        runBlocking { store.upsert(SavedDispatch("Corner Shop", 6.80, -58.15, dropLabel = "Side door")) }
        openDeliveries()
        compose.onNodeWithContentDescription("Refresh").performClick()
        // Reading the store alone doesn't run the main looper, so it is idled here.
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { store.presets.first().items.isEmpty() } }
        openNewDelivery()
        // The preset now comes back from the server with its drop label kept.
        compose.waitForText("Corner Shop")
        compose.onNodeWithText("Side door", substring = true).assertExists()
    }

    private fun dispatchOverMmg(note: String) {
        openNewDelivery()
        // The note is the only content, which the dialog accepts in place of items.
        compose.onNodeWithText("Extra note for the rider").performScrollTo().performTextInput(note)
        pinDefaultCentre()
        tap("Marcus Ali")
        // The mmg payment mode makes Dispatch open the waiting-for-payment dialog.
        tap("Pay over MMG")
        compose.onNodeWithText("Dispatch").performClick()
        compose.waitForText("Waiting for payment")
    }

    @Test
    fun payingOverMmgShowsThePendingDialogUntilThePaymentLandsOrIsCancelled() {
        openDeliveries()
        dispatchOverMmg("Spare keys")
        compose.onNodeWithText("Cancel payment").performClick()
        compose.waitForText("Payment cancelled — the delivery was not dispatched.")
        // Cancelling leaves no pending transaction in StubBackend.
        assertEquals(emptyList<String>(), StubBackend.pendingTransactions())
        // The note is shown as the job's description, so its absence means no job was listed.
        compose.onNodeWithText("Spare keys").assertDoesNotExist()

        dispatchOverMmg("Spare keys")
        // single() also checks that the cancelled first payment left nothing pending.
        StubBackend.settle(StubBackend.pendingTransactions().single(), "completed")
        // The payment is polled every 3 s.
        compose.waitUntil(10_000) {
            // Each wait step moves the main looper 3 s, so one poll can run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            compose.onAllNodesWithText("Payment received", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Waiting for payment").assertDoesNotExist()
        compose.onNodeWithText("Spare keys").assertExists()
    }

    /**
     * Builds the intent a sharing app sends: ACTION_SEND with the link as EXTRA_TEXT.
     */
    private fun share(link: String) = Intent(app.context, MainActivity::class.java)
        .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)

    /** Uses the picker's centre and checks the pin the new-delivery dialog then shows. */
    private fun usePickerAndExpectPin(lat: Double, lng: Double) {
        compose.waitForText("Drop-off pin")
        settle()
        compose.onNodeWithText("Use this location").performClick()
        compose.waitForText("Pin: ")
        // Drops "Pin: " and splits on ", ", so "Pin: 6.8115, -58.1497" gives [6.8115, -58.1497],
        // latitude first.
        val shown = compose.onNode(hasText("Pin: ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString().removePrefix("Pin: ").split(", ").map { it.toDouble() }
        assertEquals(lat, shown[0], 1e-3)
        assertEquals(lng, shown[1], 1e-3)
        // The new-delivery dialog is open, so the pick went into a new delivery.
        compose.onNodeWithText("Search products").assertExists()
    }

    @Test
    fun sharedMapsLinkOpensNewDeliveryWithThePickerOnIt() {
        // Shared before sign-in: it waits for the dashboard.
        launch(share("https://www.google.com/maps/place/Bourda+Market/@6.8115,-58.1497,17z/data=!4m2"))
        compose.signIn("shop@vybz.test")
        compose.waitForText("Drop-off pin")
        // The vendor's zone from the server is drawn on the picker once it has loaded.
        compose.waitForText("keep the pin inside it")
        // The picker opened on the link's @ pair.
        usePickerAndExpectPin(6.8115, -58.1497)
        // Shared again while the app runs: the picker opens on the new link.
        scenarios[0].onActivity {
            // callActivityOnNewIntent hands the second share to the running activity instead of
            // starting a new one, and the pair after q= becomes the centre.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, share("https://maps.google.com/?q=6.7800,-58.1700"))
        }
        usePickerAndExpectPin(6.78, -58.17)
    }
}
