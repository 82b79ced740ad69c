/*
 * Reads a gallery image by URI and routes its bytes to attachPhoto with the shared Compose state.
 * Unlike the captured-photo path, the failure check uses the target argument rather than
 * photoTarget's current value.
 */
package shop.vybz.merchant.ui.dashboard

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import shop.vybz.merchant.core.merchant.DishOption
import shop.vybz.merchant.core.network.UploadResponse

/** Read a picked gallery image and route it to the right slot. */
internal suspend fun readPickedImage(
    uri: Uri,
    target: String,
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
    val bytes = readImageBytes(context, uri.toString())
    if (bytes != null) {
        // The name is the URI's last path segment, or "picked.jpg" when the URI has none.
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
            name = uri.lastPathSegment ?: "picked.jpg",
        )
    } else if (target != "main") {
        // A failed read with target "main" changes no state and shows no message.
        optionError.value = "Could not read that image. Try another one."
    }
}
