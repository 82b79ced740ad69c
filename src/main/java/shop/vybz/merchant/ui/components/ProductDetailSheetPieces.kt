/*
 * Holds the fixed texts, icons and button contents that ProductDetailSheet plugs into its slots,
 * stored as composable lambdas. Each value's type matches the slot it fills: plain () -> Unit for
 * icons and dialog titles, RowScope for button contents, and ColumnScope for the empty-media
 * placeholder. Colours taken from MaterialTheme are read when a lambda composes, while the fixed
 * white tints do not change with the theme.
 */
package shop.vybz.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Static composable content reused by the product detail sheet. */
object ProductDetailSheetPieces {
    /**
     * Each entry is a lambda created once in this object, so callers always get the same instance
     * and Compose can treat these slot arguments as unchanged between recompositions.
     */
    internal val productDetailsTitle: @Composable () -> Unit = {
        Text(
            text = "Product Details",
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Icons placed in the sheet's IconButtons are the only spoken label for their button, which is
     * why each one carries a description.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close details"
        )
    }

    internal val exportIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FileDownload,
            contentDescription = "Export to Downloads"
        )
    }

    /**
     * Used in the sheet's header, where the button sends the plain-text product summary to an app
     * the user picks.
     */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Share product summary"
        )
    }

    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit product"
        )
    }

    /**
     * The error colour is read from the theme at composition, so it follows the active colour
     * scheme.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete product",
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Padding comes before fillMaxSize, so the icon fills what is left after a 12dp inset on every
     * side; in a 64dp box it draws at 40dp. The white tint ignores the theme.
     */
    internal val playVideoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Play video",
            modifier = Modifier.padding(12.dp).fillMaxSize(),
            tint = Color.White
        )
    }

    /**
     * The outer Box fills the space and does the centring. The inner Column only wraps its
     * children, so Arrangement.Top just stacks the icon over the text.
     */
    internal val emptyMediaPlaceholder: @Composable ColumnScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Centring each child horizontally keeps the narrower icon lined up over the middle of
            // the text.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // No description, because the text below says the same thing to screen readers.
                Icon(
                    imageVector = Icons.Default.Inventory2,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // A 6dp gap keeps the 36dp icon from touching the line of text.
                Spacer(Modifier.height(6.dp))
                // Uses the same onSurfaceVariant colour as the icon, which reads against the
                // preview box's surfaceVariant background.
                Text(
                    text = "No photos or videos attached",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }

    /**
     * This is icon-only button content, so the description is the only spoken label.
     */
    internal val minusOneIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "Minus one"
        )
    }

    /**
     * The RowScope receiver matches OutlinedButton's content slot, so the sheet passes it
     * directly. Unlike minus, the plus button is never disabled.
     */
    internal val plusOneIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Plus one"
        )
    }

    /**
     * 18dp shrinks the icon from the 24dp Icon default to sit beside the label. The description is
     * null since the "Export" text already names the action.
     */
    internal val exportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.FileDownload,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(text = "Export")
    }

    /**
     * Keeps the Icon's default 24dp size with a 6dp gap, where the Export content uses 18dp and
     * 4dp.
     */
    internal val editButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null
        )
        Spacer(Modifier.width(6.dp))
        Text(text = "Edit")
    }

    /**
     * Text only; it fills the Done button, the one filled button in a row of outlined ones.
     */
    internal val doneButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    /**
     * Decorative only; the dialog title carries the meaning.
     */
    internal val deleteWarningIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * AlertDialog's title slot takes a plain () -> Unit, so this one has no scope receiver.
     */
    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text(text = "Delete Product?")
    }

    /**
     * Given to the dialog's confirm TextButton; pressing that button is the only path in the sheet
     * to deleteProduct.
     */
    internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    /**
     * Content for the dismiss TextButton, whose click only clears the confirmation flag.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
