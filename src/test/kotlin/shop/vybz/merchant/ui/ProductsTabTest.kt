/*
 * Drives the Products tab of MainActivity end to end under Robolectric, signing in as one of two
 * seeded accounts and checking both the screen and what StubBackend stores. Every test starts with
 * openProducts, which launches the activity into the lateinit scenario that close() ends after the
 * test. Card actions go through inCard, which scrolls the keyed list to a product before matching
 * inside that product's tagged card. Sheet actions go through inSheet, which scopes matches to the
 * open dialog. Saved effects are read back by polling StubBackend's product maps, which use the
 * backend's column names as keys.
 */
package shop.vybz.merchant.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import shop.vybz.merchant.AppRule
import shop.vybz.merchant.MainActivity
import shop.vybz.merchant.signIn
import shop.vybz.merchant.util.MenuWindow
import shop.vybz.merchant.waitForText
import stub.backend.StubBackend

// Tall but 320dp wide: with a wider qualifier a text field in a dialog never lets Compose idle
// under Robolectric (robolectric#8460).
/** Job 7: the Products tab from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ProductsTabTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()

    /**
     * app is the outer rule, so its setup runs before the compose rule's and its teardown runs
     * after it. The compose rule is empty, so the activity comes from ActivityScenario and not
     * from the rule.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Must be set by openProducts before close() runs. A test that skipped it would fail in
     * close() with an uninitialized-property error.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = scenario.close()

    /**
     * Waiting for the business name confirms that sign-in finished. Requiring a click action picks
     * the tab and not some other node with the exact text "Products". Waiting for firstProduct
     * confirms that the list has loaded.
     */
    private fun openProducts(email: String, business: String, firstProduct: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.signIn(email, expect = business)
        compose.onNode(hasText("Products") and hasClickAction()).performClick()
        compose.waitForText(firstProduct)
    }

    /** The stand-in's copy of product [id], or null when it is gone. */
    private fun server(email: String, id: Long) = StubBackend.productsOf(email).firstOrNull { it["id"] == id }
    /**
     * Used for products the test creates, whose id is not known in advance. If two products shared
     * a name, the first one would be returned.
     */
    private fun serverByName(email: String, name: String) = StubBackend.productsOf(email).firstOrNull { it["name"] == name }

    /** Waits for the stand-in's state; idling runs the app's main-thread continuations (a save after its upload). */
    private fun waitForServer(what: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); what() }

    /** A button or text inside the card of product [id]. */
    private fun inCard(id: Long, text: String): SemanticsNodeInteraction {
        // A lazy list composes only the rows near the viewport, so an off-screen card has no nodes
        // until it is scrolled to. This needs exactly one list with a scroll-to-key action on
        // screen.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey(id)
        // The ancestor tag keeps a "Delete" or "Stock" button on another card from matching.
        return compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("product-$id")))
    }

    /**
     * runCatching turns a missing node into false so that waitUntil keeps retrying. Each attempt
     * scrolls again, because the list may recompose after a save.
     */
    private fun waitForCard(id: Long, text: String) = compose.waitUntil(10_000) { runCatching { inCard(id, text).assertExists() }.isSuccess }

    /**
     * The set-text action limits the match to editable fields, so a label such as "Stock" never
     * hits the card's Stock button.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** A node of the add/edit sheet titled [title] (the tab's own chips and buttons live elsewhere). */
    private fun inSheet(title: String, matcher: SemanticsMatcher) =
        compose.onNode(matcher and hasAnyAncestor(hasAnyDescendant(hasText(title)))).performScrollTo()

    @Test
    fun shopListLoadsAndSearchNarrowsIt() {
        openProducts(SHOP, "Harbor Hardware", "Claw Hammer 16oz")
        compose.onNodeWithText("Wheelbarrow").assertExists()
        // The query is upper case but still finds "Cordless Drill 18V", so the filter must ignore
        // case.
        field("Search products").performTextInput("DRILL")
        // This waits instead of asserting at once because the filtered list may land after the
        // input returns. waitUntil gives up after its default of one second.
        compose.waitUntil { compose.onAllNodes(hasText("Claw Hammer 16oz")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Cordless Drill 18V").assertExists()
        // Replacement clears "DRILL" first. performTextInput would append to it instead.
        field("Search products").performTextReplacement("nothing like this")
        compose.waitForText("No products match")
    }

    @Test
    fun stockAndPriceEditsShowTheServersCopyAndNegativeStockIsRefused() {
        openProducts(SHOP, "Harbor Hardware", "Claw Hammer 16oz")
        // The card's Stock button opens an editor whose field is also labelled "Stock".
        inCard(101, "Stock").performClick()
        field("Stock").performTextReplacement("-3")
        compose.onNodeWithText("Save").performClick()
        // The refused value keeps the editor open with its message, so the same field can be
        // corrected next.
        compose.onNodeWithText("Enter a stock count of 0 or more").assertExists()
        field("Stock").performTextReplacement("7")
        compose.onNodeWithText("Save").performClick()
        // StubBackend stores numbers as Long. An Int 7 would never be equal under ==, and the same
        // holds for the id matches in server().
        waitForServer { server(SHOP, 101)?.get("stock_count") == 7L }
        waitForCard(101, "Stock: 7")

        inCard(101, "Stock").performClick()
        compose.onNodeWithText("Change price").performClick()
        field("Price").performTextReplacement("4250")
        compose.onNodeWithText("Save").performClick()
        waitForServer { server(SHOP, 101)?.get("price") == 4250L }
        // A saved price of 4250 is shown on the card as "$4,250", with a dollar sign and a
        // thousands separator.
        waitForCard(101, "$4,250")
    }

    @Test
    fun deleteRemovesTheRowAfterConfirmation() {
        openProducts(SHOP, "Harbor Hardware", "Claw Hammer 16oz")
        inCard(103, "Delete").performClick()
        compose.onNodeWithText("Delete product?").assertExists()
        // The tag is used because the text "Delete" also appears on every card's button.
        compose.onNodeWithTag("confirm-delete").performClick()
        waitForServer { server(SHOP, 103) == null }
        compose.waitUntil { compose.onAllNodes(hasTestTag("product-103")).fetchSemanticsNodes().isEmpty() }
        // This is the name seeded for product 103, so the row is gone and not just hidden.
        compose.onNodeWithText("Wood Screws (box of 200)").assertDoesNotExist()
    }

    @Test
    fun newProductWithAGalleryPhotoIsCreatedWithTheUploadedImage() {
        openProducts(SHOP, "Harbor Hardware", "Claw Hammer 16oz")
        // Writes an 8×8 PNG to the cache directory. Its exact bytes are compared later with what
        // the uploaded image URL serves.
        val png = File(app.context.cacheDir, "level.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithText("Add product").performClick()
        compose.waitForText("New product")
        field("Name").performTextInput("Spirit Level")
        field("Price").performTextInput("2600")
        // Replacement overwrites any value already in the Stock field rather than appending to it.
        field("Stock").performTextReplacement("5")
        inSheet("New product", hasText("Hardware")).performClick()
        inSheet("New product", hasText("Choose photo")).performClick()
        // The gallery is another app: answer the GetContent request with a file Uri of a small PNG.
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // The photo preview must appear before saving, which shows the picked Uri reached the
        // sheet.
        compose.waitUntil { compose.onAllNodes(hasContentDescription("Product photo")).fetchSemanticsNodes().isNotEmpty() }
        inSheet("New product", hasText("Save")).performClick()

        waitForServer { serverByName(SHOP, "Spirit Level") != null }
        val created = serverByName(SHOP, "Spirit Level")!!
        assertEquals("hardware", created["category"])
        assertEquals(2600L, created["price"])
        val url = created["image_url"] as String
        // The URL must be under StubBackend's product image media path. A save made without the
        // upload would fail this check.
        assertTrue(url, url.startsWith("http://127.0.0.1:8787/media/images/product/"))
        // Downloads the image and compares bytes, proving the upload sent the file unchanged.
        assertTrue(URL(url).readBytes().contentEquals(png.readBytes()))
        waitForCard(created["id"] as Long, "Spirit Level")
        compose.onNodeWithContentDescription("Spirit Level").assertExists() // the card's image
    }

    @Test
    fun editKeepsTheProductsId() {
        openProducts(SHOP, "Harbor Hardware", "Claw Hammer 16oz")
        val count = StubBackend.productsOf(SHOP).size
        inCard(104, "Edit").performClick()
        compose.waitForText("Edit product")
        field("Name").performTextReplacement("Garden Hose 75ft")
        inSheet("Edit product", hasText("Save")).performClick()
        waitForServer { server(SHOP, 104)?.get("name") == "Garden Hose 75ft" }
        assertEquals(count, StubBackend.productsOf(SHOP).size)
        waitForCard(104, "Garden Hose 75ft")
    }

    @Test
    fun togglingTodaysMenuDayChangesMenuDaysOnTheServer() {
        openProducts(RESTO, "Lagoon Kitchen", "Cook-up Rice")
        val today = MenuWindow.todayMenuKey()
        // The chip label capitalises the day key. For example, a key of "tue" gives "On Tue menu".
        val chip = "On ${today.replaceFirstChar { it.uppercase() }} menu"
        // Cook-up Rice has no day list (every day): switching today off leaves the other six.
        inCard(202, chip).assertIsSelected().performClick()
        // The whole collections are compared, so the server's days must equal DAYS minus today
        // exactly, including their order.
        waitForServer { server(RESTO, 202)?.get("menu_days") == MenuWindow.DAYS - today }
        compose.waitUntil { runCatching { inCard(202, chip).assertIsNotSelected() }.isSuccess }
    }

    @Test
    fun newDishCarriesSectionDaysWindowHalfPriceAndOptions() {
        openProducts(RESTO, "Lagoon Kitchen", "Cook-up Rice")
        compose.onNodeWithText("Add product").performClick()
        compose.waitForText("New product")
        field("Name").performTextInput("Pholourie")
        field("Price").performTextInput("600")
        inSheet("New product", hasSetTextAction() and hasText("Menu section")).performTextInput("Snacks")
        inSheet("New product", hasText("Sat")).performClick()
        inSheet("New product", hasText("Sun")).performClick()
        inSheet("New product", hasSetTextAction() and hasText("Serving from")).performTextInput("12:00")
        inSheet("New product", hasSetTextAction() and hasText("Serving until")).performTextInput("15:00")
        inSheet("New product", hasSetTextAction() and hasText("Half price")).performTextInput("350")
        // The "Bake" suggestion appears only after some time, so this allows up to 10 s. The click
        // action on the next line then picks the suggestion chip itself.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bake")).fetchSemanticsNodes().isNotEmpty() } // a suggestion
        inSheet("New product", hasText("Bake") and hasClickAction()).performClick()
        // Adding a Sides group creates a field labelled "Sides 1 name".
        inSheet("New product", hasText("Add Sides option")).performClick()
        inSheet("New product", hasSetTextAction() and hasText("Sides 1 name")).performTextInput("Tamarind sauce")
        inSheet("New product", hasText("Save")).performClick()

        waitForServer { serverByName(RESTO, "Pholourie") != null }
        val dish = serverByName(RESTO, "Pholourie")!!
        // No category chip is clicked, yet the dish is stored as "restaurant-menu" for this
        // account.
        assertEquals("restaurant-menu", dish["category"])
        assertEquals("Snacks", dish["menu_section"])
        assertEquals(listOf("mon", "tue", "wed", "thu", "fri"), dish["menu_days"])
        assertEquals(mapOf("start" to "12:00", "end" to "15:00"), dish["menu_times"])
        assertEquals(350L, dish["half_price"])
        // The options map groups entries by key. serve_with comes from the suggestion and carries
        // its description, while sides holds the name typed by hand.
        @Suppress("UNCHECKED_CAST")
        val options = dish["menu_options"] as Map<String, List<Map<String, Any?>>>
        assertEquals(listOf("Bake"), options["serve_with"]!!.map { it["name"] })
        assertEquals("Fried bake, two pieces", options["serve_with"]!![0]["description"])
        assertEquals(listOf("Tamarind sauce"), options["sides"]!!.map { it["name"] })
        waitForCard(dish["id"] as Long, "Pholourie")
    }

    @Test
    fun dishWithoutANameIsRefusedAndTheSheetShowsWhy() {
        openProducts(RESTO, "Lagoon Kitchen", "Cook-up Rice")
        val count = StubBackend.productsOf(RESTO).size
        compose.onNodeWithText("Add product").performClick()
        compose.waitForText("New product")
        field("Price").performTextInput("500")
        inSheet("New product", hasText("Save")).performClick()
        compose.waitForText("Product name is required")
        compose.onNodeWithText("New product").assertExists()
        // An unchanged count shows that the refused save never created a product on the server.
        assertEquals(count, StubBackend.productsOf(RESTO).size)
    }

    /**
     * The two seeded accounts are a hardware shop and a restaurant, and each has its own products
     * and fields.
     */
    private companion object {
        const val SHOP = "shop@vybz.test"
        const val RESTO = "resto@vybz.test"
    }
}
