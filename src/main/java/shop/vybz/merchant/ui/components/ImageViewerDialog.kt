/*
 * Shows one image full-screen in a dialog on a black background, loaded asynchronously from a URI
 * string, with a close button in the top-right corner. The dismiss request (back press or outside
 * tap) and the close button both call the same onDismiss callback, so the caller decides whether
 * the dialog stays visible.
 */
package shop.vybz.merchant.ui.components

import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun ImageViewerDialog(
    uriString: String,
    onDismiss: () -> Unit
) {
    // Turning off the platform default width lets the content fill the whole screen instead of the
    // usual narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("image_viewer_dialog"),
            contentAlignment = Alignment.TopStart
        ) {
            // The request is not remembered, so it is rebuilt on every recomposition of this box;
            // crossfade fades the image in once it has loaded.
            val imageData = Uri.parse(uriString)
            val imageRequest = ImageRequest.Builder(LocalContext.current)
                .data(imageData)
                .crossfade(true)
                .build()

            // Fit scales the whole image to fit inside the screen and keeps its aspect ratio, so
            // any leftover space shows the black background.
            AsyncImage(
                model = imageRequest,
                contentDescription = "Full photo preview",
                modifier = Modifier
                    .fillMaxSize()
                    .align(Alignment.Center),
                contentScale = ContentScale.Fit
            )

            // Close button
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .testTag("close_image_viewer_button")
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Close",
                    tint = Color.White
                )
            }
        }
    }
}
