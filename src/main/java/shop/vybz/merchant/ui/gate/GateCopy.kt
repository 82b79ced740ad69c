package shop.vybz.merchant.ui.gate

import androidx.compose.ui.graphics.vector.ImageVector

/** Copy for one blocked state. */
internal data class GateCopy(val icon: ImageVector, val title: String, val message: String)
