/*
 * Holds fixed Material icons and text labels as top-level composable lambdas that callers pass in
 * as slot content; none of them handle clicks or read state.
 */
package shop.vybz.merchant.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free content slots used by the pin picker dialog.

internal val pinPickerCloseIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Close")
}

/**
 * The bodySmall style is read from the enclosing MaterialTheme, so the hint's size follows
 * whatever theme wraps the call site.
 */
internal val pinPickerLinkHint: @Composable () -> Unit = {
    Text(text = "Paste a Google Maps link", style = MaterialTheme.typography.bodySmall)
}

/**
 * The content description is what screen readers announce, since the icon itself carries no text.
 */
internal val pinPickerZoomInIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Add, contentDescription = "Zoom in")
}

internal val pinPickerZoomOutIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Remove, contentDescription = "Zoom out")
}

internal val pinPickerMyLocationIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.MyLocation, contentDescription = "My location")
}

/**
 * The RowScope receiver matches the content parameter of Material 3 buttons, so this label can be
 * passed there directly.
 */
internal val pinPickerCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}

internal val pinPickerSaveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Save pin")
}
