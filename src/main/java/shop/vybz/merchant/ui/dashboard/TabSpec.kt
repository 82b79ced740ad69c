package shop.vybz.merchant.ui.dashboard

import androidx.compose.ui.graphics.vector.ImageVector

// Label and icon of one bottom tab.
internal data class TabSpec(val label: String, val icon: ImageVector)
