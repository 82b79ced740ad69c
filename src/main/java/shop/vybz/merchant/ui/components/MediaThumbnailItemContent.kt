/*
 * Renders one tappable square thumbnail for a lazy list of product media and writes the tapped
 * position into a shared selected index. Every item built from the same MutableIntState reads and
 * writes that one value, so a tap moves the highlight from one item to another.
 */
package shop.vybz.merchant.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import shop.vybz.merchant.data.model.ProductMedia

internal class MediaThumbnailItemContent(
    private val items: List<ProductMedia>,
    private val selectedMediaIndex: androidx.compose.runtime.MutableIntState
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must drive this with the same list's
        // indices.
        val media = items[index]

        // The Box draws the selection border itself, which is why the inner item always gets
        // selected = false.
        Box(
            modifier = Modifier
                .size(68.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(
                    width = if (selectedMediaIndex.intValue == index) 2.5.dp else 1.dp,
                    color = if (selectedMediaIndex.intValue == index) {
                        // For example, with index 2 selected, item 2 gets a 2.5dp primary border
                        // and the others a 1dp transparent one.
                        MaterialTheme.colorScheme.primary
                    } else {
                        Color.Transparent
                    },
                    shape = RoundedCornerShape(10.dp)
                )
                .clickable { selectedMediaIndex.intValue = index },
            contentAlignment = Alignment.TopStart
        ) {
            // Only the item at index 0 is marked featured.
            MediaThumbnailItem(
                media = media,
                featured = index == 0,
                size = 68.dp,
                selected = false,
                onClick = { selectedMediaIndex.intValue = index }
            )
        }
    }
}
