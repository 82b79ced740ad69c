/*
 * Unit-tests the pure delivery helpers with no Android runtime. It covers how basket items and a
 * note become one capped description, how items are counted for a carrier job (at least one), and
 * how the product picker matches names case-insensitively, ignoring surrounding spaces, orders
 * dishes by how soon their menu day comes and caps the number of matches.
 */
package shop.vybz.merchant.ui.deliveries

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import shop.vybz.merchant.core.network.ApiProduct

class DeliveryHelpersTest {
    private val mug = ApiProduct(id = 1, name = " Mug ")
    private val tote = ApiProduct(id = 2, name = "Tote")

    @Test
    fun itemDescriptionJoinsItemsAndNote() {
        val items = listOf(DeliveryItem(mug, 2), DeliveryItem(tote, 1))
        // A blank note adds nothing, and the padded name " Mug " comes out trimmed.
        assertEquals("2 × Mug, 1 × Tote", composeItemDescription(items, "  "))
        assertEquals("2 × Mug, 1 × Tote — fragile", composeItemDescription(items, " fragile "))
        assertEquals("fragile", composeItemDescription(emptyList(), "fragile"))
        assertNull(composeItemDescription(emptyList(), null))
        // The cap cuts the note, which comes last.
        assertEquals(300, composeItemDescription(items, "x".repeat(400))!!.length)
        assertEquals(3, carrierItemCount(items))
        // An empty basket still counts as one item.
        assertEquals(1, carrierItemCount(emptyList()))
    }

    @Test
    fun pickerMatchesNamesAndPutsTodaysDishesFirst() {
        val stew = ApiProduct(id = 3, name = "Pepperpot stew", menu_days = listOf("fri"))
        val soup = ApiProduct(id = 4, name = "Cook-up soup", menu_days = listOf("mon"))
        val rice = ApiProduct(id = 5, name = "Fried rice", menu_days = listOf("wed", "sat"))
        val all = listOf(stew, soup, rice)
        assertEquals(listOf(stew), filterProductsForPicker(all, " STEW "))
        assertEquals(all, filterProductsForPicker(all, ""))
        // On a Monday: soup is on today, rice runs in 2 days, stew in 4.
        assertEquals(listOf(soup, rice, stew), filterProductsForPicker(all, "", todayKey = "mon"))
        val many = (1L..150L).map { ApiProduct(id = it, name = "Item $it") }
        // 150 matches are cut to PICKER_MATCH_CAP.
        assertEquals(PICKER_MATCH_CAP, filterProductsForPicker(many, "item").size)
    }
}
