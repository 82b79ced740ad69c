/*
 * Renders one tappable row of the new-delivery product list, showing the product's name with its
 * price and its stock count. Tapping passes the product to AddProductAction, which appends it to
 * the shared picked-items state at quantity one and clears the shared query. The name is bold only
 * when a today key is given and MenuWindow finds the product, as a menu item, available on that
 * day.
 */
package shop.vybz.merchant.ui.deliveries

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import shop.vybz.merchant.core.merchant.toMenuItem
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.util.Format
import shop.vybz.merchant.util.MenuWindow

@Composable
internal fun LazyItemScope.NewDeliveryDialogItemContent(
    items: List<ApiProduct>,
    todayKey: String?,
    pickedItems: MutableState<List<DeliveryItem>>,
    query: MutableState<String>,
    index: Int,
) {
                // Throws if index is outside items, so the list's item count must match
                // items.size.
                val p = items[index]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { AddProductAction(p, pickedItems, query) }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null name renders as an empty string before the dash, and a null todayKey
                    // always gives normal weight.
                    Text(
                        "${p.name ?: ""} — ${Format.money(p.price)}",
                        fontWeight = if (todayKey != null && MenuWindow.itemAvailableOn(p.toMenuItem(), todayKey)) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "stock ${p.stock_count}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
}
