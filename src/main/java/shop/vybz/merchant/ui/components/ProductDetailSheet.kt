/*
 * Shows one product in a full-height bottom sheet: a large preview of the selected photo or video,
 * a thumbnail strip when there is more than one item, the product's fields, stock buttons, and
 * actions for export, share, edit and delete. Stock changes and deletion go to ProductViewModel,
 * while editing and closing are handed back through callbacks. Export and Share both build their
 * text with productSummary, so the file and the shared message match. The photo viewer, the video
 * viewer and the delete confirmation are separate dialogs driven by local state in the sheet.
 */
package shop.vybz.merchant.ui.components

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import shop.vybz.merchant.data.model.ProductItem
import shop.vybz.merchant.ui.ProductViewModel

/**
 * Writes text into the public Downloads folder through MediaStore (no permission needed) and
 * toasts where it went.
 */
internal fun exportToDownloads(context: Context, fileName: String, mimeType: String, text: String) {
    // ok is true only when MediaStore created the entry, an output stream opened, and the write
    // finished without throwing.
    val ok = try {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
        }
        val resolver = context.contentResolver
        // insert returns null when no entry can be made; that null carries through the next two
        // lines and ends as false.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        val out = uri?.let { resolver.openOutputStream(it) }
        // use closes the stream even if write throws. It returns Unit, so the comparison with null
        // is true exactly when a stream was opened and written.
        out?.use { it.write(text.toByteArray()) } != null
    } catch (e: Exception) {
        // Any exception from the resolver or the write becomes false here, so the user always gets
        // a toast either way.
        false
    }
    val message = if (ok) "Exported to Downloads/$fileName" else "Export failed"
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Locale.US keeps the digits and layout fixed whatever the device language. The result is always
 * 15 characters: eight date digits, an underscore and six time digits.
 */
internal fun exportTimestamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

/** The plain-text summary used by both Export and Share. */
internal fun productSummary(product: ProductItem): String = buildString {
    // Each field gets its own line, and a blank SKU or description is left out rather than printed
    // empty. trimEnd then drops the newline left by the last appendLine.
    appendLine(product.name)
    if (product.sku.isNotBlank()) appendLine("SKU: ${product.sku}")
    appendLine("Category: ${product.category}")
    appendLine("Price: ${formatPrice(product.price)}")
    appendLine("Stock: ${product.stockCount} units")
    appendLine("Total value: ${formatPrice(product.totalValue)}")
    if (product.description.isNotBlank()) appendLine(product.description)
}.trimEnd()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailSheet(
    product: ProductItem,
    viewModel: ProductViewModel,
    onDismiss: () -> Unit,
    onEdit: (ProductItem) -> Unit
) {
    val context = LocalContext.current
    val pieces = ProductDetailSheetPieces
    val media = product.media
    // Keyed on product.id, so opening another product starts at its first item, while the same
    // product keeps its selection across recompositions.
    val selectedMediaIndex = remember(product.id) { mutableIntStateOf(0) }
    var viewingPhoto by remember { mutableStateOf<String?>(null) }
    var viewingVideo by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    // skipPartiallyExpanded opens the sheet straight to full height with no half-height stop. The
    // scrolling column below lets long content reach the bottom buttons.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                pieces.productDetailsTitle()
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { shareSummary(context, product) }) { pieces.shareIcon() }
                // Delete only raises the confirmation flag; nothing is removed until the dialog's
                // Delete button is pressed.
                IconButton(onClick = { confirmDelete = true }) { pieces.deleteIcon() }
                IconButton(onClick = onDismiss) { pieces.closeIcon() }
            }

            // Large preview of the selected media; tapping it opens the photo or video viewer.
            val current = media.getOrNull(selectedMediaIndex.intValue) ?: media.firstOrNull()
            // current falls back to the first item when the stored index is out of range, for
            // example index 2 after the list shrinks to two items. It is null only when there is
            // no media. The box is clickable only when there is an item: a video opens the video
            // viewer, and anything else opens the photo viewer.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (current?.isVideo == true) Color.Black else MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = current != null) {
                        if (current?.isVideo == true) viewingVideo = current.uriString else viewingPhoto = current?.uriString
                    },
                contentAlignment = Alignment.Center
            ) {
                when {
                    // The placeholder has a ColumnScope receiver, so it is passed straight in as
                    // the Column's content.
                    current == null -> Column(Modifier.fillMaxSize(), content = pieces.emptyMediaPlaceholder)
                    current.isVideo -> Box(
                        Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.5f))
                    ) { pieces.playVideoIcon() }
                    else -> AsyncImage(
                        model = current.uriString,
                        contentDescription = "Product photo preview",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            // The strip appears only with two or more items, since a single item is already shown
            // as the large preview.
            if (media.size > 1) {
                // This is rebuilt only when the media list changes, and it is given the same
                // selectedMediaIndex state that the preview reads.
                val thumbnail = remember(media) { MediaThumbnailItemContent(media, selectedMediaIndex) }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys join the index and the URI, so index 1 with URI u becomes 1:u. The
                    // index keeps keys distinct even when the same URI appears twice.
                    items(
                        media.size,
                        key = ItemKeyFunction({ index, item -> "$index:${item.uriString}" }, media),
                        contentType = ItemContentType(media)
                    ) { index -> thumbnail(this, index) }
                }
            }

            Text(product.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            if (product.sku.isNotBlank()) Text("SKU: ${product.sku}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Category: ${product.category}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(formatPrice(product.price), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Stock", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Minus is disabled at zero stock, so this button cannot ask the view model to go
                // below zero; plus has no upper limit.
                OutlinedButton(
                    onClick = { viewModel.decrementStock(product) },
                    enabled = product.stockCount > 0,
                    content = pieces.minusOneIcon
                )
                Text("${product.stockCount} units", fontWeight = FontWeight.Bold)
                OutlinedButton(onClick = { viewModel.incrementStock(product) }, content = pieces.plusOneIcon)
            }
            if (product.description.isNotBlank()) Text(product.description)
            Text("Total value: ${formatPrice(product.totalValue)}", fontWeight = FontWeight.SemiBold)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The file name uses the SKU, or the id when the SKU is blank. For example,
                // product id 42 with no SKU gives product_42_ followed by the timestamp and .txt.
                OutlinedButton(
                    onClick = {
                        val name = "product_${product.sku.ifBlank { product.id.toString() }}_${exportTimestamp()}.txt"
                        exportToDownloads(context, name, "text/plain", productSummary(product))
                    },
                    content = pieces.exportButtonContent
                )
                OutlinedButton(onClick = { onEdit(product) }, content = pieces.editButtonContent)
                Spacer(Modifier.weight(1f))
                Button(onClick = onDismiss, content = pieces.doneButtonContent)
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The viewers sit outside the ModalBottomSheet content and open as their own dialogs over it.
    // Dismissing one only clears its state and leaves the sheet open.
    viewingPhoto?.let { ImageViewerDialog(uriString = it, onDismiss = { viewingPhoto = null }) }
    viewingVideo?.let { VideoPlayerDialog(uriString = it, onDismiss = { viewingVideo = null }) }

    // Both buttons and a tap outside clear confirmDelete; only the confirm button also calls
    // deleteProduct.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            icon = pieces.deleteWarningIcon,
            title = pieces.deleteDialogTitle,
            text = { Text("\"${product.name}\" will be removed from your inventory. This cannot be undone.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        viewModel.deleteProduct(product)
                    },
                    content = pieces.deleteButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = pieces.cancelButtonContent) }
        )
    }
}

/**
 * Sends the same summary as Export through ACTION_SEND, with the product name as the subject.
 * createChooser shows the app picker on every share instead of reusing a default app.
 */
private fun shareSummary(context: Context, product: ProductItem) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, product.name)
        putExtra(Intent.EXTRA_TEXT, productSummary(product))
    }
    context.startActivity(Intent.createChooser(send, "Share product"))
}
