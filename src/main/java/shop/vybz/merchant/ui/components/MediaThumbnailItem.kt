/*
 * Draws one rounded square media cell for a product: a cropped photo loaded by Coil, or a dark
 * cell with a play badge for a video. Optional overlays mark the cover item in the bottom-left
 * corner and add a remove button in the top-right corner. Taps on the cell and on the remove
 * button go to separate callbacks, and a primary-coloured border marks the selected cell.
 */
package shop.vybz.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import shop.vybz.merchant.data.model.ProductMedia

/**
 * One square media cell. It serves two callers: the editor's list passes isFirst, cellSize,
 * showRemove, onTap and onRemove; the detail sheet passes featured, size, selected and onClick.
 * The second set defaults to the first, so either form draws the same cell.
 */
@Composable
fun MediaThumbnailItem(
    media: ProductMedia,
    isFirst: Boolean = false,
    cellSize: Dp = 68.dp,
    showRemove: Boolean = false,
    onTap: () -> Unit = {},
    onRemove: () -> Unit = {},
    featured: Boolean = isFirst,
    size: Dp = cellSize,
    selected: Boolean = false,
    onClick: () -> Unit = onTap,
) {
    // One shape serves both the clip and the border, so the selection outline follows the same
    // 10dp rounded corners as the clipped content.
    val shape = RoundedCornerShape(10.dp)
    // Modifier order matters here: size comes first, then clip, so the background and content are
    // cut to the rounded square. The border draws 2dp inside the cell when selected and nothing
    // otherwise, so the cell's size never changes with selection.
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(if (media.isVideo) Color.Black else MaterialTheme.colorScheme.surfaceVariant)
            .border(if (selected) 2.dp else 0.dp, if (selected) MaterialTheme.colorScheme.primary else Color.Transparent, shape)
            .clickable(onClick = onClick)
    ) {
        if (media.isVideo) {
            // Coil draws no video frames without its video decoder, so a video is a dark cell with
            // a play badge.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.25f))
            ) { ProductCardIcons.playIcon() }
        } else {
            // Crop scales the photo to cover the whole square and trims the overflow, so every
            // thumbnail has the same size whatever the photo's aspect ratio.
            AsyncImage(
                model = media.uriString,
                contentDescription = "Product photo",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        if (featured) {
            Text(
                "Cover",
                fontSize = 10.sp,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 4.dp, vertical = 1.dp)
            )
        }
        // The remove button has its own clickable inside the cell, so a tap on it reaches onRemove
        // and not the cell's onClick. The padding runs 4dp in from the corner, then a 20dp circle,
        // then 2dp of inner padding, which leaves the close glyph 16dp wide.
        if (showRemove) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Remove media",
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(onClick = onRemove)
                    .padding(2.dp)
            )
        }
    }
}
