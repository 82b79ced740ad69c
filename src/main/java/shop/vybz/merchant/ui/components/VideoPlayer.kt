/*
 * Plays one video full screen in a dialog by hosting a platform VideoView inside Compose, with a
 * close button drawn over it.
 */
package shop.vybz.merchant.ui.components

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Full-screen player for one product video; playback starts as soon as the video is prepared. */
@Composable
fun VideoPlayerDialog(
    uriString: String,
    onDismiss: () -> Unit
) {
    // usePlatformDefaultWidth = false lets the dialog take the whole screen width instead of the
    // platform's narrower default.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("video_player_dialog")
        ) {
            // factory runs once, when the view is created, so the URI is set only then, and
            // playback starts only after the prepared callback fires. onRelease calls stopPlayback
            // when the view leaves composition.
            AndroidView(
                factory = { context ->
                    VideoView(context).apply {
                        setVideoURI(Uri.parse(uriString))
                        setOnPreparedListener { start() }
                    }
                },
                onRelease = { it.stopPlayback() },
                modifier = Modifier.align(Alignment.Center)
            )
            // Declared after the video, so the close button draws on top of it in the Box.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            ) { VideoPlayerDialogIcons.closeIcon() }
        }
    }
}
