/*
 * Renders one removable thumbnail per media item, looked up by index in items. A tap stores the
 * item's URI in viewingVideoUri or viewingPhotoUri; a remove drops that position from mediaList.
 */
package shop.vybz.merchant.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp

import shop.vybz.merchant.data.model.ProductMedia

/**
 * Row item content for the product media list: one removable thumbnail per item.
 */
class MediaItemContent(
    private val items: List<ProductMedia>,
    private val viewingVideoUri: MutableState<String?>,
    private val viewingPhotoUri: MutableState<String?>,
    private val mediaList: SnapshotStateList<ProductMedia>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Index 0 is flagged isFirst; the remove handler is keyed on index alone, so it removes
        // whatever sits at that position.
        MediaThumbnailItem(
            media = item,
            isFirst = index == 0,
            cellSize = 92.dp,
            showRemove = true,
            onTap = remember(item) {
                MediaTapAction(item, viewingVideoUri, viewingPhotoUri)
            },
            onRemove = remember(index) { RemoveMediaAction(mediaList, index) }
        )
    }
}
