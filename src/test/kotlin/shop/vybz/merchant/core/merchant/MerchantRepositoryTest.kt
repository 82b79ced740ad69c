/*
 * Tests MerchantRepository.saveProduct and toggleMenuDay through a recording API that keeps the
 * names of the calls made and the last payload sent. saveProduct turns a ProductDraft and the
 * vendor type into a create or update body, uploading a pending photo first. The tests check which
 * keys that body holds for shops, restaurants and daily-menu restaurants, and how text and options
 * are cleaned. toggleMenuDay sends an update carrying the dish's day list with one day flipped.
 */
package shop.vybz.merchant.core.merchant

import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.core.network.UploadResponse
import shop.vybz.merchant.util.MenuWindow

/** The catalogue rules of [MerchantRepository]: the save body and the menu-day toggle. */
class MerchantRepositoryTest {

    /** Records the product calls; any other call fails the test. */
    private class RecordingApi : MerchantApi by unused() {
        /**
         * The call log, in order; entries look like "create", "update 7" or "upload p.png
         * product".
         */
        val calls = mutableListOf<String>()
        /**
         * Overwritten by every create or update, so it holds only the latest payload.
         */
        var body: Map<String, Any?> = emptyMap()

        override suspend fun createProduct(payload: Map<String, Any?>): ApiProduct {
            calls += "create"; body = payload; return ApiProduct(id = 1)
        }

        override suspend fun updateProduct(id: Long, payload: Map<String, Any?>): ApiProduct {
            calls += "update $id"; body = payload; return ApiProduct(id = id)
        }

        override suspend fun uploadImage(bytes: ByteArray, fileName: String, kind: String): UploadResponse {
            calls += "upload $fileName $kind"
            return UploadResponse(image_url = "http://h/media/new.png", key = "new.png")
        }

        companion object {
            /**
             * A proxy that fails any MerchantApi call not overridden above, naming the method.
             */
            fun unused() = Proxy.newProxyInstance(MerchantApi::class.java.classLoader, arrayOf(MerchantApi::class.java)) { _, m, _ ->
                error("unexpected call ${m.name}")
            } as MerchantApi
        }
    }

    private val api = RecordingApi()
    private val repo = MerchantRepository(api)
    /**
     * The name is padded with spaces to show trimming; the category tools is the shop value that
     * the restaurant types replace or drop.
     */
    private val draft = ProductDraft(name = " Pepperpot ", price = 2500, stockCount = 3, category = "tools")

    /**
     * Returns the body the repository sent, not saveProduct's own result.
     */
    private fun save(d: ProductDraft, vendorType: String?) = runBlocking { repo.saveProduct(d, vendorType) }.let { api.body }

    @Test
    fun saveSendsRestaurantOrShopFields() {
        val daily = save(draft, "restaurant_daily")
        assertEquals("Pepperpot", daily["name"])
        // restaurant_daily forces the category restaurant-menu whatever the draft holds, and sends
        // an empty menu_section when the draft has none.
        assertEquals("restaurant-menu", daily["category"])
        assertEquals("", daily["menu_section"])
        assertEquals(MenuWindow.DAYS, daily["menu_days"]) // no days chosen: every day
        assertEquals(mapOf("serve_with" to emptyList<Any>(), "sides" to emptyList<Any>()), daily["menu_options"])
        assertEquals(listOf("create"), api.calls)

        // Chosen days are sent in the order given, here tue then fri.
        assertEquals(listOf("tue", "fri"), save(draft.copy(menuDays = listOf("tue", "fri")), "restaurant_daily")["menu_days"])

        // An edit keeps the stored category; plain restaurants have no menu days.
        val edit = save(draft.copy(id = 7, menuSection = " Mains ", menuDays = listOf("mon")), "restaurant")
        assertEquals("update 7", api.calls.last())
        assertFalse("category" in edit || "menu_days" in edit)
        assertEquals("Mains", edit["menu_section"])

        // A shop drops every restaurant field even when the draft sets them; the key set below
        // must match exactly.
        val shop = save(draft.copy(menuSection = "Mains", halfPrice = 100, servingStart = "10:00", servingEnd = "12:00"), "shop")
        assertEquals("tools", shop["category"])
        assertEquals(setOf("name", "description", "price", "stock_count", "tax_included", "zero_rated", "category"), shop.keys)
    }

    @Test
    fun saveDropsAHalfWindowAndCleansOptions() {
        val body = save(
            draft.copy(
                servingStart = "10:00", servingEnd = " ", halfPrice = 1400,
                serveWith = listOf(
                    DishOption(" Roti ", "", "http://h/roti.png", "roti.png"),
                    DishOption("", " ", "http://h/only-url.png", null),
                    DishOption("", "", "http://h/pair.png", "pair.png"),
                ),
                sides = listOf(DishOption("Slaw", "Creamy", null, "only-key"), DishOption()),
            ),
            "restaurant",
        )
        // A serving window with a blank end is left out entirely rather than sent half-filled.
        assertFalse("menu_times" in body)
        // half_price is sent as a Long for restaurants.
        assertEquals(1400L, body["half_price"])
        // Names and descriptions are trimmed, and blank ones are dropped. image_url and r2_key are
        // sent only as a pair. An option left with no fields, like the URL-only one and the empty
        // side, is dropped; Slaw keeps its text but loses the lone key.
        assertEquals(
            mapOf(
                "serve_with" to listOf(
                    mapOf("name" to "Roti", "image_url" to "http://h/roti.png", "r2_key" to "roti.png"),
                    mapOf("image_url" to "http://h/pair.png", "r2_key" to "pair.png"),
                ),
                "sides" to listOf(mapOf("name" to "Slaw", "description" to "Creamy")),
            ),
            body["menu_options"],
        )
        val window = save(draft.copy(servingStart = " 10:00", servingEnd = "14:00 "), "restaurant")
        // Both ends of the window are trimmed before sending.
        assertEquals(mapOf("start" to "10:00", "end" to "14:00"), window["menu_times"])
    }

    @Test
    fun savePendingPhotoUploadsFirstAndSendsItsUrl() {
        val body = save(draft.copy(imageUrl = "http://h/old.png", pendingImageBytes = byteArrayOf(1, 2), pendingImageName = "p.png"), "shop")
        // The upload runs before create, and its URL replaces the draft's old imageUrl.
        assertEquals(listOf("upload p.png product", "create"), api.calls)
        assertEquals("http://h/media/new.png", body["image_url"])
    }

    @Test
    fun toggleMenuDayFlipsOneDay() = runBlocking {
        fun dish(days: List<String>?) = ApiProduct(id = 5, menu_days = days)
        repo.toggleMenuDay(dish(listOf("mon", "wed", "fri")), "wed")
        // Removing a day keeps the other days in order.
        assertEquals(listOf("mon", "fri"), api.body["menu_days"])
        repo.toggleMenuDay(dish(listOf("fri", "mon")), "wed")
        // Adding a day rebuilds the list in week order, so fri, mon plus wed becomes mon, wed,
        // fri.
        assertEquals(listOf("mon", "wed", "fri"), api.body["menu_days"])
        repo.toggleMenuDay(dish(null), "sun")
        // Null days mean every day, so turning sun off leaves the other six.
        assertEquals(listOf("mon", "tue", "wed", "thu", "fri", "sat"), api.body["menu_days"])
        repo.toggleMenuDay(dish(emptyList()), "tue")
        // An empty list means no days, so the toggle adds just the one day.
        assertEquals(listOf("tue"), api.body["menu_days"])
        // Each toggle is one update to the dish's id, here 5.
        assertEquals(List(4) { "update 5" }, api.calls)
    }
}
