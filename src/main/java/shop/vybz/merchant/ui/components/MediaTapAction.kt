package shop.vybz.merchant.ui.components

import androidx.compose.runtime.MutableState

import shop.vybz.merchant.data.model.ProductMedia

/**
 * Tap handler for a media thumbnail: opens the video viewer for videos,
 * the photo viewer otherwise.
 */
internal class MediaTapAction(
    private val media: ProductMedia,
    private val viewingVideoUri: MutableState<String?>,
    private val viewingPhotoUri: MutableState<String?>
) : () -> Unit {
    /**
     * Writes only one of the two states. The other keeps its current value, so a URI already set
     * there is not cleared.
     */
    override fun invoke() {
        if (media.isVideo) {
            viewingVideoUri.value = media.uriString
        } else {
            viewingPhotoUri.value = media.uriString
        }
    }
}
