/*
 * Holds three composable lambdas that draw Material icons for a product card: a play arrow and
 * 16dp plus and minus stock icons. Each lambda is created once with the object and fits any slot
 * taking a no-argument composable. Theme colors are read each time a lambda is composed, not when
 * the object is built.
 */
package shop.vybz.merchant.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared icon contents used by the product card.
internal object ProductCardIcons {
    /**
     * The content description is null, so accessibility services skip this icon, and it keeps the
     * Icon default size plus 4dp padding.
     */
    val playIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.padding(4.dp),
            tint = Color.White,
        )
    }

    val increaseStockIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Increase stock",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }

    /**
     * The onSurfaceVariant tint differs from the increase icon's onPrimaryContainer, so the two
     * stock icons show in different colors.
     */
    val decreaseStockIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "Decrease stock",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
