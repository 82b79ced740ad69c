/*
 * Binds a refresh icon button's click straight to the view model's refresh method.
 */
package shop.vybz.merchant.ui.deliveries

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * A button that re-fetches the deliveries list.
 */
@Composable
internal fun RefreshDeliveriesAction(viewModel: DeliveriesViewModel) {
    IconButton(onClick = viewModel::refresh) {
        // The content description labels the icon for screen readers, since the button has no
        // text.
        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
    }
}
