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

internal val lambda_1: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Close")
}

internal val lambda_2: @Composable () -> Unit = {
    Text(text = "Paste a Google Maps link", style = MaterialTheme.typography.bodySmall)
}

/**
 * Icon-only controls rely on contentDescription as their accessible label, so keep these strings
 * when swapping icons.
 */
internal val lambda_3: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Add, contentDescription = "Zoom in")
}

internal val lambda_4: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Remove, contentDescription = "Zoom out")
}

internal val lambda_5: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.MyLocation, contentDescription = "My location")
}

/**
 * The RowScope receiver matches the content parameter type of Material 3 buttons, so these slots
 * can be passed straight in as a button's content.
 */
internal val lambda_6: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}

internal val lambda_7: @Composable RowScope.() -> Unit = {
    Text(text = "Save pin")
}
