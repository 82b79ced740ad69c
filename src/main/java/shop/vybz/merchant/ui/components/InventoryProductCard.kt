/*
 * Formats inventory prices and draws one product as a clickable card row: a 64.dp cover box, a
 * text column with name, optional SKU, price and stock warning, then a minus, count and plus
 * stepper. The card holds no state. It reads the ProductItem and reports taps through its three
 * callbacks, so the caller owns every stock change and recomposes the card with the updated item.
 */
package shop.vybz.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Card
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.Locale
import shop.vybz.merchant.data.model.ProductItem

/** Local inventory prices keep their cents, unlike the whole-dollar Format.money of the backend. */
internal fun formatPrice(amount: Double): String = String.format(Locale.US, "$%,.2f", amount)

/** One inventory row: cover, name, SKU, price and the stock stepper. Tapping the card selects it. */
@Composable
fun ProductCard(
    item: ProductItem,
    onSelect: () -> Unit,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit
) {
    // The whole card is clickable. The stepper buttons inside handle their own clicks.
    Card(onClick = onSelect, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The first media item is the cover, and a product with no media has none.
            val cover = item.media.firstOrNull()
            // The box is black behind a video cover and surfaceVariant for a photo or when there
            // is no cover.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (cover?.isVideo == true) Color.Black else MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // No media shows a placeholder icon, and a video shows only a play icon without
                // decoding a frame. A photo is loaded by AsyncImage and cropped to fill the
                // square.
                when {
                    cover == null -> Icon(Icons.Default.Inventory2, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    cover.isVideo -> ProductCardIcons.playIcon()
                    else -> AsyncImage(
                        model = cover.uriString,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            // The text column takes the width left after the cover and the stepper.
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Long names are cut to one line with an ellipsis.
                Text(item.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank SKU adds no line, so the card stays shorter.
                if (item.sku.isNotBlank()) {
                    Text(item.sku, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // For example, 1234.5 formats as "$1,234.50".
                Text(formatPrice(item.price), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                // Same limits as the Low Stock and Out of Stock filters.
                when (item.stockCount) {
                    // Stock of 0 shows "Sold out", and 1 to 5 shows e.g. "Only 3 left". Any other
                    // count shows no line.
                    0 -> Text("Sold out", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                    in 1..5 -> Text("Only ${item.stockCount} left", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
                }
            }
            // Disabled at zero, so onDecrement is never called for an empty stock.
            IconButton(onClick = onDecrement, enabled = item.stockCount > 0, modifier = Modifier.size(32.dp)) {
                ProductCardIcons.decreaseStockIcon()
            }
            // The 32.dp minimum width keeps the stepper from shifting as a short count changes.
            Text(
                item.stockCount.toString(),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(min = 32.dp)
            )
            // There is no upper bound here, and every tap calls onIncrement.
            FilledIconButton(
                onClick = onIncrement,
                modifier = Modifier.size(32.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                ProductCardIcons.increaseStockIcon()
            }
        }
    }
}
