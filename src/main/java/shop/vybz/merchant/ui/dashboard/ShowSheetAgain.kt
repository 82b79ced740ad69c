/*
 * Shows the sheet exactly as showSheet does, suspending until the show call returns.
 */
package shop.vybz.merchant.ui.dashboard

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun showSheetAgain(sheetState: SheetState) {
    sheetState.show()
}
