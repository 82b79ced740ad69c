/*
 * Supplies one composable lambda drawing a close icon for the video player dialog, with a fixed
 * white tint that ignores the theme.
 */
package shop.vybz.merchant.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Close icon content for the video player dialog.
internal object VideoPlayerDialogIcons {
    /**
     * Screen readers announce "Close video player", since this icon carries no visible text.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close video player",
            tint = Color.White,
        )
    }
}
