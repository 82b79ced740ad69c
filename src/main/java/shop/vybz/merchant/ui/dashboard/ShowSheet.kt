/*
 * Suspends while the given sheet state brings the modal bottom sheet into view.
 */
package shop.vybz.merchant.ui.dashboard

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun showSheet(sheetState: SheetState) {
    sheetState.show()
}
