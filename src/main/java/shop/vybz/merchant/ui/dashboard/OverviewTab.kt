/*
 * Builds the merchant's home screen from two view-model state streams plus an optional profile. It
 * reads the products and orders UI state, derives the stock and menu counts from the product list,
 * and lays out a vertically scrolling column of cards: title, optional banner, earnings, delivery
 * credit, two stat cards, a restaurant-only menu card, then any load errors. Nothing here changes
 * state; the only outward action is the credit card's tap callback. The private StatCard helper
 * draws each of the two side-by-side stat tiles.
 */
package shop.vybz.merchant.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import shop.vybz.merchant.core.merchant.toMenuItem
import shop.vybz.merchant.core.network.Profile
import shop.vybz.merchant.ui.merchant.OrdersViewModel
import shop.vybz.merchant.ui.merchant.ProductsViewModel
import shop.vybz.merchant.ui.theme.VybzCharcoal
import shop.vybz.merchant.ui.theme.VybzGold
import shop.vybz.merchant.util.Format
import shop.vybz.merchant.util.MenuWindow

/**
 * Inclusive upper bound for "low" stock. Stock 1 to 5 counts as low, and 0 or below counts as out.
 * For stocks [0, 3, 5, 6, -1] that gives 2 low and 2 out, shown as 4 alerts.
 */
private const val LOW_STOCK = 5

/**
 * Overview tab — the merchant's at-a-glance home:
 *   • Earnings        — OrdersViewModel summary
 *   • Delivery credit — OrdersViewModel credit
 *   • Stock alerts + today's menu (restaurants) — ProductsViewModel catalog
 *
 * [banner] is an optional top-of-tab notice; [onClick] fires when the
 * delivery credit card is tapped.
 */
@Composable
fun OverviewTab(
    profile: Profile?,
    productsViewModel: ProductsViewModel,
    ordersViewModel: OrdersViewModel,
    banner: String? = null,
    onClick: () -> Unit = {},
) {
    // Both flows are collected with lifecycle awareness, so each recomposes the tab when its view
    // model publishes new UI state.
    val pState by productsViewModel.ui.collectAsStateWithLifecycle()
    val oState by ordersViewModel.ui.collectAsStateWithLifecycle()
    // A null profile or any other vendor_type value hides the menu card and leaves menuCount at 0.
    val isRestaurant = profile?.vendor_type == "restaurant_daily"
    val products = pState.products

    // "On today's menu" is a restaurant concept — count dishes available
    // under today's menu key.
    val menuCount = remember(products, isRestaurant) {
        // The block reruns only when the products list or isRestaurant changes. So todayMenuKey()
        // is read only at those moments, not on every recomposition.
        if (isRestaurant) products.count {
            MenuWindow.itemAvailableOn(it.toMenuItem(), MenuWindow.todayMenuKey())
        } else 0
    }
    // These two counts are not remembered and are recomputed on every recomposition. Their ranges
    // never overlap, so their sum in the alerts card counts each product at most once.
    val outOfStock = products.count { it.stock_count <= 0 }
    val lowStock = products.count { it.stock_count in 1..LOW_STOCK }

    // verticalScroll comes before padding, so the 20dp inset sits inside the scrolled content and
    // scrolls along with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Falls back to the greeting when the profile is null, the name is null, or the name is
        // only whitespace.
        Text(
            profile?.business_name?.takeIf { it.isNotBlank() } ?: "Welcome back",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )

        // ── Top-of-tab notice ────────────────────────────────────────────
        if (banner != null) {
            // Any non-null banner renders, including an empty string, which gives an empty padded
            // card.
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                ),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    banner,
                    modifier = Modifier.padding(14.dp),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // ── Earnings (delivered) ─────────────────────────────────────────
        Card(
            colors = CardDefaults.cardColors(
                containerColor = VybzCharcoal, contentColor = Color(0xFFECEAE4),
            ),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Earnings (delivered)", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                val summary = oState.summary
                // The spinner shows only on the first load, when there is no summary yet. During a
                // reload, a summary already held stays visible. If loading has ended with no
                // summary, the headline reads "$0" and the breakdown line is skipped.
                if (summary == null && oState.loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                } else {
                    Text(
                        summary?.let { Format.money(it.total_sales_amount) } ?: "$0",
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        color = VybzGold,
                    )
                    if (summary != null) {
                        // Lists the amounts that make up the total and the count of paid orders,
                        // all taken from the same summary object.
                        Text(
                            "Items ${Format.money(summary.subtotal)} · Delivery ${Format.money(summary.delivery)} · " +
                                "Tax (pass-through) ${Format.money(summary.tax)} · " +
                                "${summary.total_transactions} paid order(s)",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
                        )
                    }
                }
            }
        }

        // ── Delivery credit — tappable ───────────────────────────────────
        Card(
            onClick = onClick,
            colors = CardDefaults.cardColors(
                containerColor = VybzCharcoal, contentColor = Color(0xFFECEAE4),
            ),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Delivery credit", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                val credit = oState.credit // null until the credit status is loaded
                Text(
                    credit?.let { Format.money(it.balance) } ?: "—",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = VybzGold,
                )
                // While credit is null, the per-item fee text is formatted from the literal 200
                // instead of a loaded rate. The balance above shows a dash in that state.
                Text(
                    "Pays the ${Format.money(credit?.rate ?: 200)}/item dispatch fee — tap to top up",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
                )
            }
        }

        // ── Catalog + stock alerts ───────────────────────────────────────
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // loading is true only while a fetch runs and the list is still empty. A refresh over
            // existing products keeps showing the old numbers rather than a spinner.
            StatCard(
                Modifier.weight(1f),
                label = "Products",
                value = products.size.toString(),
                subtitle = "live catalog",
                loading = pState.loading && products.isEmpty(),
            )
            // The headline is the combined low and out count, and the subtitle splits it into its
            // two parts.
            StatCard(
                Modifier.weight(1f),
                label = "Stock alerts",
                value = (lowStock + outOfStock).toString(),
                subtitle = "$lowStock low · $outOfStock out",
                loading = pState.loading && products.isEmpty(),
            )
        }

        // ── Today's menu (restaurants) ───────────────────────────────────
        if (isRestaurant) {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                ),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("On today's menu", style = MaterialTheme.typography.bodyMedium)
                    // Uses the same first-load rule as the stat cards, so menuCount is shown as
                    // soon as any products exist, even mid-refresh.
                    if (pState.loading && products.isEmpty()) {
                        CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(
                            menuCount.toString(),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Text(
                            "dishes orderable today — manage them in Products",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // Surface load errors from either view model.
        oState.error?.let {
            // Both errors can show at the same time. The orders error is always placed above the
            // products error.
            Text("Orders: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        pState.error?.let {
            Text("Products: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // The column's 16dp spacing also applies before this spacer, adding bottom room after the
        // last visible item on top of the 20dp padding.
        Spacer(modifier = Modifier.height(4.dp))
    }
}

/**
 * Draws one fixed-layout tile: a muted label, then either a small spinner or the bold value over
 * its subtitle. The caller supplies the modifier, which is how the weight(1f) from the Row reaches
 * the Card so the two tiles share the width equally.
 */
@Composable
private fun StatCard(
    modifier: Modifier,
    label: String,
    value: String,
    subtitle: String,
    loading: Boolean,
) {
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
            } else {
                Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
