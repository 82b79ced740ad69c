package shop.vybz.merchant.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList

import shop.vybz.merchant.data.model.ProductMedia

/**
 * Remove handler for a media thumbnail: drops the item at the given position.
 */
internal class RemoveMediaAction(
    private val mediaList: SnapshotStateList<ProductMedia>,
    private val index: Int
) : () -> Unit {
    /**
     * Removes by position at call time. Throws if index is outside the list's current bounds.
     */
    override fun invoke() {
        mediaList.removeAt(index)
    }
}
