package shop.vybz.merchant.ui.dashboard

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decode raw image bytes; null when the data is not a readable bitmap. */
internal suspend fun decodeImage(data: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap()
