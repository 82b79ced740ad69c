/*
 * Reads a captured photo through readImageBytes using the media's URI string. On success it passes
 * the bytes and a file name to attachPhoto, along with the shared Compose state that attachPhoto
 * updates. A null read counts as failure: attachPhoto is not called, and the only possible change
 * is the error text.
 */
package shop.vybz.merchant.ui.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import shop.vybz.merchant.core.merchant.DishOption
import shop.vybz.merchant.core.network.UploadResponse
import shop.vybz.merchant.data.model.ProductMedia

/** Read a captured photo file and route it to the right slot via [attachPhoto]. */
internal suspend fun attachCapturedPhoto(
    media: ProductMedia,
    context: Context,
    scope: CoroutineScope,
    photoTarget: MutableState<String>,
    onUploadImage: suspend (ByteArray, String) -> UploadResponse?,
    pendingBytes: MutableState<ByteArray?>,
    pendingName: MutableState<String>,
    imageUrl: MutableState<String>,
    uploadingTarget: MutableState<String?>,
    optionError: MutableState<String?>,
    serveWith: MutableState<List<DishOption>>,
    sides: MutableState<List<DishOption>>,
) {
    val bytes = readImageBytes(context, media.uriString)
    if (bytes != null) {
        // The name is the last path element of the URI string, so a string ending in "/IMG_1.jpg"
        // gives "IMG_1.jpg".
        attachPhoto(
            scope = scope,
            photoTarget = photoTarget,
            onUploadImage = onUploadImage,
            pendingBytes = pendingBytes,
            pendingName = pendingName,
            imageUrl = imageUrl,
            uploadingTarget = uploadingTarget,
            optionError = optionError,
            serveWith = serveWith,
            sides = sides,
            bytes = bytes,
            name = File(media.uriString).name,
        )
    } else if (photoTarget.value != "main") {
        // The check reads photoTarget's current value; when it is "main", a failed read stays
        // silent.
        optionError.value = "Could not read the captured photo. Try again."
    }
}
