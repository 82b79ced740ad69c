/*
 * Tests the on-device inventory opened from the dashboard's Inventory button, with four demo
 * products: the mug (18.50, 4 units), the tote (24, 35 units), the keyboard (89.95, 0 units) and
 * the headphones (149.99, 18 units). Each test signs in, opens the list and acts through the UI,
 * then checks either the screen or the stored rows, read straight from ProductDatabase with
 * stored(). Row order is checked by comparing the vertical positions of the product names with
 * top(). The intents for the photo picker and sharing, and the export's MediaStore insert, are
 * caught through Robolectric shadows of the captured activity and its content resolver.
 */
package shop.vybz.merchant.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import shop.vybz.merchant.AppRule
import shop.vybz.merchant.MainActivity
import shop.vybz.merchant.data.local.ProductDatabase
import shop.vybz.merchant.data.model.ProductItem
import shop.vybz.merchant.signIn
import shop.vybz.merchant.waitForText

/** Job 15: the on-device inventory, opened from the dashboard's top bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class InventoryTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private val mug = "Matte Ceramic Coffee Mug"
    private val keyboard = "Mechanical Desk Keyboard"
    private val tote = "Organic Cotton Canvas Tote"
    private val headphones = "Studio Over-Ear Headphones"

    /**
     * Captured in openInventory, so the tests can read the intents it starts and use its content
     * resolver and cache directory.
     */
    private lateinit var activity: Activity
    /**
     * Set by openInventory; every test calls it, so close() always finds a scenario.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // A focused text field left on screen keeps animating its cursor and stalls later tests.
    @After
    fun close() = scenario.close()

    private fun openInventory() {
        // onActivity runs at once with the launched activity and returns the same scenario, so
        // both fields are set here.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
        compose.onNodeWithContentDescription("Inventory").performClick()
        // The keyboard's name appearing shows the inventory list has loaded.
        compose.waitForText(keyboard)
    }

    /**
     * Substring matching, so a partial text such as a dialog title also counts; fails after 10
     * seconds.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * A smaller top means higher on screen; this throws unless exactly one node shows the text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * The ancestor condition picks the plus or minus button inside that product's card, out of the
     * identical buttons on every card.
     */
    private fun stepper(description: String, product: String) =
        compose.onNode(hasContentDescription(description) and hasAnyAncestor(hasText(product)))

    /**
     * A field matches by its label or by its current text, so later steps find a filled field by
     * the value typed into it.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** The stats card's texts in order: value, label, value, label… */
    private fun stats() = compose.onNodeWithText("Products").onParent().onChildren().fetchSemanticsNodes()
        .map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty() }

    /**
     * The query runs on a new thread and join waits for it, so the read is done when the rows are
     * returned.
     */
    private fun stored(): List<ProductItem> {
        var rows = emptyList<ProductItem>()
        thread { rows = runBlocking { ProductDatabase.getInstance(app.context).productDao().getAllProducts().first() } }.join()
        return rows
    }

    /**
     * Opens the product's detail screen by tapping its name.
     */
    private fun openDetails(product: String) {
        compose.onNodeWithText(product).performClick()
        compose.waitForText("Product Details")
    }

    @Test
    fun demoProductsShowWithTheirStats() {
        openInventory()
        listOf(mug, tote, headphones).forEach { compose.onNodeWithText(it).assertExists() }
        // The mug's four units give the low-stock text and the keyboard's zero gives "Sold out".
        compose.onNodeWithText("Only 4 left", substring = true).assertExists()
        compose.onNodeWithText("Sold out", substring = true).assertExists()
        // 149.99×18 + 18.50×4 + 24×35 + 89.95×0
        compose.waitUntil { stats() == listOf("4", "Products", "57", "Units", "$3,613.82", "Value", "1", "Low", "1", "Out") }
    }

    @Test
    fun searchFindsTheMugBySkuAlone() {
        openInventory()
        // "mug-04" is only in the SKU "SKU-MUG-04"; spaces and case are ignored.
        compose.onNodeWithText("Search by name, SKU, category...").performTextInput("  MUG-04 ")
        // Waiting until the headphones disappear ensures the search has run before the absences
        // are checked.
        waitGone(headphones)
        compose.onNodeWithText(mug).assertExists()
        listOf(tote, keyboard).forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        // Clearing the search brings back the full list, headphones included.
        compose.onNodeWithContentDescription("Clear search").performClick()
        compose.waitForText(headphones)
    }

    @Test
    fun lowStockFilterShowsOnlyOneToFive() {
        openInventory()
        compose.onNodeWithText("Low Stock").performClick()
        // The headphones' 18 units are above the low range, so their absence shows the filter has
        // been applied.
        waitGone(headphones)
        compose.onNodeWithText(mug).assertExists() // 4
        listOf(tote, keyboard).forEach { compose.onNodeWithText(it).assertDoesNotExist() } // 35, 0
    }

    @Test
    fun sortingByPriceOrdersTheRows() {
        openInventory()
        compose.onNodeWithContentDescription("Sort products").performClick()
        compose.onNodeWithText("Price: Low to High").performClick()
        // Ascending prices are 18.50, 24, 89.95 and 149.99, so the rows must run mug, tote,
        // keyboard, headphones from the top.
        compose.waitUntil { top(mug) < top(tote) && top(tote) < top(keyboard) && top(keyboard) < top(headphones) }
        compose.onNodeWithContentDescription("Sort products").performClick()
        compose.onNodeWithText("Price: High to Low").performClick()
        // Reopening the sort menu and picking the descending option reverses the order.
        compose.waitUntil { top(headphones) < top(keyboard) && top(keyboard) < top(tote) && top(tote) < top(mug) }
    }

    @Test
    fun plusAndMinusChangeStockButNeverBelowZero() {
        openInventory()
        // The mug goes from 4 to 5 and back to 4.
        stepper("Increase stock", mug).performClick()
        compose.waitForText("Only 5 left")
        stepper("Decrease stock", mug).performClick()
        compose.waitForText("Only 4 left")
        // At 0 units the card's minus button is disabled, so stock cannot go below zero.
        stepper("Decrease stock", keyboard).assertIsNotEnabled()
        openDetails(keyboard)
        compose.onNodeWithText("0 units").assertExists()
        // The detail screen's minus is disabled at 0 too, while plus still works.
        compose.onNodeWithContentDescription("Minus one").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Plus one").performClick()
        compose.waitForText("1 units")
        // The stored row confirms the detail screen's plus was written, not only shown.
        assertEquals(1, stored().single { it.name == keyboard }.stockCount)
    }

    @Test
    fun newProductWithGalleryPhotoGoesToTheTopOfRecentlyAdded() {
        openInventory()
        compose.onNodeWithText("Add Product").performClick()
        compose.waitForText("New Product")
        field("Product Name *").performTextInput("Blue Vase")
        field("Price *").performTextInput("12.50")
        // The picker's answer: a small PNG in the cache dir, returned through the activity's shadow.
        compose.onNodeWithText("Gallery").performScrollTo().performClick()
        // Tapping Gallery starts an ACTION_GET_CONTENT request for a result, which the shadow
        // records instead of opening a picker.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val photo = File(activity.cacheDir, "vase.png")
        // A real 8×8 PNG, so whatever the form does with the returned file has an actual image to
        // read.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Hands the file's Uri back as the picker's result, as if the user had chosen it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // "Cover" appears once the photo is attached to the form.
        compose.waitForText("Cover")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitGone("New Product")
        // The new product is listed above all four demo products in the default order.
        compose.waitUntil { listOf(mug, tote, keyboard, headphones).all { top("Blue Vase") < top(it) } }
        // The product's media list holds exactly the returned Uri as a string.
        assertEquals(listOf(Uri.fromFile(photo).toString()), stored().single { it.name == "Blue Vase" }.media.map { it.uriString })
        openDetails("Blue Vase")
        // The detail screen shows a preview of the photo.
        compose.onNodeWithContentDescription("Product photo preview").assertExists()
    }

    @Test
    fun emptyNameOrPriceDoesNotSave() {
        openInventory()
        compose.onNodeWithText("Add Product").performClick()
        compose.waitForText("New Product")
        val save = compose.onNodeWithText("Save")
        // Save starts disabled with an empty form.
        save.assertIsNotEnabled()
        field("Product Name *").performTextInput("   ")
        field("Price *").performTextInput("9")
        save.assertIsNotEnabled() // blank name
        // The name field is found by its current value of three spaces, and cleared.
        field("   ").performTextClearance()
        field("Product Name *").performTextInput("Lamp")
        save.assertIsEnabled()
        // The price field is now found by its value "9".
        field("9").performTextClearance()
        save.assertIsNotEnabled() // empty price
        field("Price *").performTextInput("nine")
        save.assertIsNotEnabled() // unparsable price
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        waitGone("New Product")
        // Cancelling after all this saves nothing: the four demo rows remain.
        assertEquals(4, stored().size)
    }

    @Test
    fun editingKeepsTheProductId() {
        openInventory()
        val before = stored().single { it.name == tote }
        openDetails(tote)
        compose.onNodeWithText("Edit").performScrollTo().performClick()
        compose.waitForText("Edit Product")
        // The name field is found by the tote's current name, then cleared and refilled.
        field(tote).performTextClearance()
        field("Product Name *").performTextInput("Canvas Tote XL")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitGone(tote)
        compose.waitForText("Canvas Tote XL")
        val after = stored().single { it.name == "Canvas Tote XL" }
        // Apart from the new name and updatedAt, the row is unchanged, id included, and the count
        // of four shows no row was added.
        assertEquals(before.copy(name = "Canvas Tote XL", updatedAt = after.updatedAt), after)
        assertEquals(4, stored().size)
    }

    @Test
    fun deleteAsksFirstThenRemovesTheProduct() {
        openInventory()
        openDetails(keyboard)
        compose.onNodeWithContentDescription("Delete product").performClick()
        compose.waitForText("Delete Product?")
        // Cancelling the confirmation deletes nothing.
        compose.onNodeWithText("Cancel").performClick()
        waitGone("Delete Product?")
        assertEquals(4, stored().size)
        compose.onNodeWithContentDescription("Delete product").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitGone(keyboard)
        // Only the keyboard is gone; the names are sorted so the check ignores the list order.
        assertEquals(listOf(mug, tote, headphones), stored().map { it.name }.sorted())
    }

    @Test
    fun exportWritesTheCatalogueIntoDownloads() {
        openInventory()
        val resolver = shadowOf(activity.contentResolver)
        val written = ByteArrayOutputStream()
        // Makes the inserted row's Uri predictable, and the stream registered for it collects the
        // bytes that the export writes.
        resolver.setNextDatabaseIdForInserts(0)
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written)
        compose.onNodeWithContentDescription("Export catalog to Downloads folder").performClick()
        // Exactly one insert is made, into the Downloads collection.
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        val name = insert.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        // The file name is "vybz_inventory_", eight digits, an underscore, six digits and ".csv".
        assertTrue(name, name.matches(Regex("vybz_inventory_\\d{8}_\\d{6}\\.csv")))
        assertEquals("Exported to Downloads/$name", ShadowToast.getTextOfLatestToast())
        val csv = written.toString().lines()
        assertEquals("Name,SKU,Category,Price,Stock,Total Value,Description", csv[0])
        // Every field is quoted; the mug's total value is 18.50 × 4 = 74.00.
        assertTrue(csv.any { it.startsWith("\"$mug\",\"SKU-MUG-04\",\"Home & Kitchen\",\"18.50\",\"4\",\"74.00\"") })
    }

    @Test
    fun shareSendsTheProductSummary() {
        openInventory()
        openDetails(mug)
        compose.onNodeWithContentDescription("Share product summary").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The send intent is wrapped in a chooser and found through the chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("$mug\nSKU: SKU-MUG-04\n"))
        // The summary ends with the stock and its total value, 4 × 18.50 = $74.00.
        assertTrue(text, text.contains("Stock: 4 units\nTotal value: $74.00"))
    }
}
