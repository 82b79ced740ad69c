/*
 * Shows a modal bottom sheet form that creates or edits a product: name, price, stock, SKU,
 * description, and a media list filled from the camera, the video recorder, gallery pickers or
 * generated sample images. Each field lives in remembered Compose state seeded from product. The
 * price is re-parsed on every recomposition, and Save is enabled only when the name is non-blank
 * and the price parses to a non-negative number. Camera and video captures first create a cache
 * file and store its path in capturePath; the result callback, which gets only a Boolean, reads
 * that path back to add the media. Save passes everything to viewModel.saveProduct and dismisses
 * from its completion callback. The photo viewer, the video viewer and the no-recorder dialog are
 * drawn after the sheet, driven by nullable URI state and a flag.
 */
package shop.vybz.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Title
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.content.FileProvider
import java.io.File
import shop.vybz.merchant.data.model.ProductItem
import shop.vybz.merchant.data.model.ProductMedia
import shop.vybz.merchant.ui.ProductViewModel

/**
 * The close button holds only this icon, so the description is its sole accessible label.
 */
@Composable
private fun closeDialogIcon() { Icon(Icons.Default.Close, contentDescription = "Close dialog") }

/**
 * The RowScope receiver matches the content lambda of Material3 buttons, so these helpers can only
 * be called inside a Row-scoped slot such as a button's content.
 */
@Composable
private fun RowScope.saveText() { Text("Save", fontWeight = FontWeight.Bold) }

/**
 * The 15.sp SemiBold label is larger than the 13.sp and 12.sp media button labels.
 */
@Composable
private fun RowScope.cancelButtonLabel() { Text("Cancel", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }

/**
 * The icon has a null contentDescription because the Text beside it already names the action;
 * giving both would make screen readers announce it twice.
 */
@Composable
private fun RowScope.takePhotoButtonContent() {
                                    // The 18.dp icon is shared by all four media buttons, so the
                                    // two rows line up.
                                    Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.size(18.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    // The two-button camera row uses 13.sp, while the three-button
                                    // row below uses 12.sp, where each button gets only a third of
                                    // the width.
                                    Text("Take Photo", fontSize = 13.sp)
                                }

@Composable
private fun RowScope.recordVideoButtonContent() {
                                    // The same layout as takePhotoButtonContent, with the Videocam
                                    // icon.
                                    Icon(Icons.Default.Videocam, contentDescription = null, modifier = Modifier.size(18.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    // 13.sp matches Take Photo in the same row.
                                    Text("Record Video", fontSize = 13.sp)
                                }

@Composable
private fun RowScope.galleryButtonContent() {
                                    // This is the first of three buttons sharing one row, so its
                                    // label is 12.sp.
                                    Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    // The short word "Gallery" is used here where the list screen
                                    // says "From Gallery".
                                    Text("Gallery", fontSize = 12.sp)
                                }

@Composable
private fun RowScope.videoButtonContent() {
                                    // The VideoLibrary icon picks an existing video, unlike
                                    // Videocam, which records a new one.
                                    Icon(Icons.Default.VideoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    // 12.sp matches Gallery and Sample in the same row.
                                    Text("Video", fontSize = 12.sp)
                                }

/**
 * The primary tint sets this icon apart from the untinted icons in the sibling buttons.
 */
@Composable
private fun RowScope.sampleButtonContent() {
                                    // The only tinted icon among the media buttons.
                                    Icon(
                                        Icons.Default.AutoAwesome,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    // 12.sp matches the other buttons in the gallery row.
                                    Text("Sample", fontSize = 12.sp)
                                }

/**
 * The asterisk marks a required field, unlike the labels that say "(Optional)".
 */
@Composable
private fun productNameLabel() { Text("Product Name *") }

/**
 * The placeholder shows only while the name field is empty.
 */
@Composable
private fun productNamePlaceholder() { Text("e.g. Wireless Bluetooth Speaker") }

/**
 * The leading icon is decorative, since the label names the field.
 */
@Composable
private fun titleIcon() { Icon(Icons.Default.Title, contentDescription = null) }

/**
 * This icon is the only content of its slot, so its contentDescription is what accessibility
 * services read for the control.
 */
@Composable
private fun clearNameIcon() { Icon(Icons.Default.Close, contentDescription = "Clear name") }

/**
 * The asterisk is backed by canSave: Save stays disabled until the price parses to a value of zero
 * or more.
 */
@Composable
private fun priceLabel() { Text("Price *") }

@Composable
private fun priceZeroText() { Text("0.00") }

/**
 * The price field shows both this icon and the "$" prefix from dollarSignText.
 */
@Composable
private fun attachMoneyIcon() { Icon(Icons.Default.AttachMoney, contentDescription = null) }

/**
 * Decrease and increase carry descriptions because no text labels these icons.
 */
@Composable
private fun decreaseStockIcon() { Icon(Icons.Default.Remove, contentDescription = "Decrease stock") }

/**
 * The onPrimaryContainer tint is the Material role meant for content drawn on a primaryContainer
 * surface.
 */
@Composable
private fun increaseStockIcon() { Icon(Icons.Default.Add, contentDescription = "Increase stock", tint = MaterialTheme.colorScheme.onPrimaryContainer) }

/**
 * The SKU is passed to saveProduct as typed, even when blank.
 */
@Composable
private fun skuLabel() { Text("SKU / Product Number (Optional)") }

/**
 * The example shows the generated "SKU-" form next to a barcode; neither form is enforced.
 */
@Composable
private fun skuPlaceholder() { Text("e.g. SKU-84920 or barcode") }

/**
 * A decorative leading icon.
 */
@Composable
private fun qrCodeIcon() { Icon(Icons.Default.QrCode, contentDescription = null) }

/**
 * The description names the generate action that the SKU helper text calls the wand.
 */
@Composable
private fun generateSkuIcon() { Icon(Icons.Default.AutoAwesome, contentDescription = "Generate SKU code", tint = MaterialTheme.colorScheme.primary) }

/**
 * The "wand" is the AutoAwesome trailing icon, whose button replaces the field with generateSku().
 */
@Composable
private fun skuHelperText() { Text("Unique catalog or inventory code. Tap wand to auto-generate.") }

/**
 * The description is optional and is saved as typed, including an empty string.
 */
@Composable
private fun descriptionLabel() { Text("Description / Notes (Optional)") }

/**
 * Shown only while the description is empty.
 */
@Composable
private fun descriptionPlaceholder() { Text("Add product specifications, warranty info, or notes...") }

/**
 * A decorative leading icon, since the label names the field.
 */
@Composable
private fun descriptionIcon() { Icon(Icons.Default.Description, contentDescription = null) }

/**
 * The primary tint emphasises this icon over the default content colour.
 */
@Composable
private fun videoRecorderIcon() {
                            Icon(
                                Icons.Default.Videocam,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }

/**
 * The title of the dialog raised when no activity can record video.
 */
@Composable
private fun videoRecorderUnavailableText() { Text("Video Recorder Unavailable") }

/**
 * The text offers the gallery route that the dialog's confirm button then launches.
 */
@Composable
private fun noVideoAppText() { Text("No external video recording app was detected on this emulator. You can select an existing product video from your gallery instead.") }

/**
 * This uses a 16.dp icon and a 6.dp gap rather than the 18.dp and 4.dp used by the media buttons
 * above.
 */
@Composable
private fun RowScope.selectFromGalleryButtonContent() {
                            Icon(Icons.Default.VideoLibrary, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Select from Gallery")
                        }

/**
 * A plain label for the dialog's dismiss button.
 */
@Composable
private fun RowScope.cancelTextButtonContent() { Text("Cancel") }

/**
 * Used as the price field's prefix, so "$" is drawn before the typed digits but is never part of
 * the price string.
 */
@Composable
private fun dollarSignText() { Text("$", fontWeight = FontWeight.Bold) }

/** A new file in the FileProvider's shared captures folder, for the camera app to write into. */
internal fun newCaptureFile(context: Context, extension: String): File =
    File(context.cacheDir, "captures/capture_${System.currentTimeMillis()}.$extension").also { it.parentFile?.mkdirs() }

/**
 * getUriForFile needs the authority to match a FileProvider declared by the app and the file to
 * sit under one of its configured paths; otherwise it throws IllegalArgumentException. The camera
 * app is given this content URI, never the raw file path.
 */
internal fun captureUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "shop.vybz.merchant.fileprovider", file)

/**
 * Four opaque ARGB values written as Long literals. toInt() at the point of use keeps their low 32
 * bits, which is the ARGB int form Bitmap.eraseColor takes.
 */
private val sampleColors = listOf(0xFF5C6BC0, 0xFF26A69A, 0xFFFFA726, 0xFFEC407A)

/** A solid-colour placeholder photo written to the cache, so Sample works with no camera or network. */
private fun writeSampleImage(context: Context, index: Int): File {
    // The file name comes from the current time in milliseconds, under a samples folder in the app
    // cache.
    val file = File(context.cacheDir, "samples/sample_${System.currentTimeMillis()}.png")
    // mkdirs creates the samples folder when it is missing. It returns false when the folder
    // already exists, which is ignored.
    file.parentFile?.mkdirs()
    // A 256×256 bitmap with 4 bytes per pixel.
    val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
    // The index wraps around the palette, so successive samples cycle colours. For example, index
    // 5 gives 5 % 4 = 1, the second colour. The caller passes mediaList.size.
    bitmap.eraseColor(sampleColors[index % sampleColors.size].toInt())
    // PNG is lossless, so the quality argument of 100 has no effect. use closes the stream even if
    // compress throws.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/**
 * Each call draws 6 characters independently from 36, giving 36^6 = 2,176,782,336 possible codes,
 * e.g. "SKU-" followed by six letters or digits.
 */
private fun generateSku(): String {
    // The 26 uppercase letters followed by the 10 digits, as one list of 36 chars.
    val chars = ('A'..'Z') + ('0'..'9')
    return "SKU-" + (1..6).map { chars.random() }.joinToString("")
}

/**
 * Adds a product ([product] null) or edits one, keeping its id and category. [initialMedia] seeds
 * the media list, e.g. with the photo taken from the list screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddEditProductSheet(
    product: ProductItem?,
    initialMedia: List<ProductMedia>,
    viewModel: ProductViewModel,
    onDismiss: () -> Unit
) {
    // The context is needed for cache files, the FileProvider URI, package queries and toasts.
    val context = LocalContext.current
    // remember has no key, so every field is seeded from product only on first composition.
    // Passing a different product to a sheet that is already shown does not re-seed the fields.
    var name by remember { mutableStateOf(product?.name ?: "") }
    // The price is held as text so partial input such as "12." can be typed. An existing price of
    // 12.5 starts as "12.5".
    var price by remember { mutableStateOf(product?.price?.toString() ?: "") }
    // Stock starts at 0 for a new product.
    var stock by remember { mutableIntStateOf(product?.stockCount ?: 0) }
    var sku by remember { mutableStateOf(product?.sku ?: "") }
    var description by remember { mutableStateOf(product?.description ?: "") }
    // The media list is copied from initialMedia once. Later changes to initialMedia are not
    // picked up.
    val mediaList = remember { mutableStateListOf<ProductMedia>().apply { addAll(initialMedia) } }
    // A non-null value opens VideoPlayerDialog, and its dismiss sets the value back to null.
    val viewingVideoUri = remember { mutableStateOf<String?>(null) }
    // Works the same way as viewingVideoUri, for ImageViewerDialog.
    val viewingPhotoUri = remember { mutableStateOf<String?>(null) }
    // Set when no video recorder can be launched, and cleared by either dialog button or by
    // dismissing the dialog.
    var showNoRecorder by remember { mutableStateOf(false) }
    // Once set, this flag keeps Save disabled through canSave, so repeated taps cannot start a
    // second save while the first is running.
    var saving by remember { mutableStateOf(false) }
    // Shared by the photo and video captures. It always holds the file of whichever capture was
    // launched last.
    var capturePath by remember { mutableStateOf<String?>(null) }

    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val path = capturePath
        if (ok && path != null) mediaList.add(ProductMedia(Uri.fromFile(File(path)).toString()))
    }
    // Follows the same path as takePhoto, but the media is flagged as a video.
    val recordVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        val path = capturePath
        if (ok && path != null) mediaList.add(ProductMedia(Uri.fromFile(File(path)).toString(), isVideo = true))
    }
    // GetContent returns null when the user backs out, and nothing is added in that case.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) mediaList.add(ProductMedia(uri.toString()))
    }
    // A separate launcher from pickImage, so its result is flagged as a video.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) mediaList.add(ProductMedia(uri.toString(), isVideo = true))
    }

    // The text is trimmed, parsed, and rejected if negative. For example, " 12.50 " gives 12.5,
    // while "-3", "abc" and "" all give null.
    val parsedPrice = price.trim().toDoubleOrNull()?.takeIf { it >= 0 }
    // canSave is computed on every recomposition, so the Save button's enabled state follows each
    // keystroke.
    val canSave = name.isNotBlank() && parsedPrice != null && !saving

    // skipPartiallyExpanded opens the sheet fully instead of stopping at half height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // verticalScroll keeps every field reachable when the form is taller than the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null product means a new item, so the title follows the same test that picks
                // id 0L on save.
                Text(
                    if (product == null) "New Product" else "Edit Product",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Closing here calls onDismiss directly, and the fields are discarded.
                IconButton(onClick = onDismiss) { closeDialogIcon() }
            }

            // The clear button appears only while the name is non-empty, so an empty field has no
            // trailing icon.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { productNameLabel() },
                placeholder = { productNamePlaceholder() },
                leadingIcon = { titleIcon() },
                trailingIcon = if (name.isNotEmpty()) {
                    { IconButton(onClick = { name = "" }) { clearNameIcon() } }
                } else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // The price field takes the remaining width after the fixed-size stock controls.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // isError flags only text that is present but fails to parse. An empty field shows
                // no error but still keeps Save disabled.
                OutlinedTextField(
                    value = price,
                    onValueChange = { price = it },
                    label = { priceLabel() },
                    placeholder = { priceZeroText() },
                    leadingIcon = { attachMoneyIcon() },
                    prefix = { dollarSignText() },
                    isError = price.isNotBlank() && parsedPrice == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // The decrement clamps at zero, so pressing it at 0 leaves 0.
                IconButton(onClick = { stock = (stock - 1).coerceAtLeast(0) }) { decreaseStockIcon() }
                // Edits keep only digits, at most 6 of them, so typed stock stays within
                // 0..999999. For example, "12a3" becomes 123, and an empty field becomes 0.
                OutlinedTextField(
                    value = stock.toString(),
                    onValueChange = { text -> stock = text.filter(Char::isDigit).take(6).toIntOrNull() ?: 0 },
                    label = { Text("Stock") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.width(84.dp)
                )
                // The increment has no upper bound, unlike the 6-digit cap on typed stock.
                FilledIconButton(
                    onClick = { stock += 1 },
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) { increaseStockIcon() }
            }

            // The generate button is always shown and replaces any typed SKU.
            OutlinedTextField(
                value = sku,
                onValueChange = { sku = it },
                label = { skuLabel() },
                placeholder = { skuPlaceholder() },
                leadingIcon = { qrCodeIcon() },
                trailingIcon = { IconButton(onClick = { sku = generateSku() }) { generateSkuIcon() } },
                supportingText = { skuHelperText() },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // The field is not single-line, so it grows with the text from a 3-line minimum.
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { descriptionLabel() },
                placeholder = { descriptionPlaceholder() },
                leadingIcon = { descriptionIcon() },
                minLines = 3,
                modifier = Modifier.fillMaxWidth()
            )

            // Section heading for the media buttons and the thumbnail row.
            Text("Photos & Videos", fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The path is stored before the launch because the result callback receives only a
                // Boolean and reads capturePath to find the file.
                OutlinedButton(
                    onClick = {
                        val file = newCaptureFile(context, "jpg")
                        capturePath = file.path
                        try {
                            // Throws ActivityNotFoundException when no app handles the capture.
                            // The empty cache file then stays behind.
                            takePhoto.launch(captureUri(context, file))
                        } catch (e: ActivityNotFoundException) {
                            // The toast is the only feedback when no camera app is found; nothing
                            // is added to the media list.
                            Toast.makeText(context, "No camera app available", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { takePhotoButtonContent() }
                // The recorder is checked with resolveActivity before launching, and a launch
                // failure still falls back to the same dialog.
                OutlinedButton(
                    onClick = {
                        // Without a recorder the dialog offers a gallery video instead.
                        if (Intent(MediaStore.ACTION_VIDEO_CAPTURE).resolveActivity(context.packageManager) == null) {
                            // Raises the dialog that offers a gallery video instead.
                            showNoRecorder = true
                        } else {
                            // The file is created only once a recorder is known to exist.
                            val file = newCaptureFile(context, "mp4")
                            capturePath = file.path
                            try {
                                // The CaptureVideo result lands in recordVideo's callback, which
                                // reads capturePath.
                                recordVideo.launch(captureUri(context, file))
                            } catch (e: ActivityNotFoundException) {
                                // Reached when the resolved activity still cannot be started.
                                showNoRecorder = true
                            }
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { recordVideoButtonContent() }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The MIME type filters the picker to images only.
                OutlinedButton(onClick = { pickImage.launch("image/*") }, modifier = Modifier.weight(1f)) { galleryButtonContent() }
                // Filters the picker to videos.
                OutlinedButton(onClick = { pickVideo.launch("video/*") }, modifier = Modifier.weight(1f)) { videoButtonContent() }
                // The current list size is passed as the colour index, so each added sample gets
                // the next palette colour.
                OutlinedButton(
                    onClick = {
                        val file = writeSampleImage(context, mediaList.size)
                        mediaList.add(ProductMedia(Uri.fromFile(file).toString()))
                    },
                    modifier = Modifier.weight(1f)
                ) { sampleButtonContent() }
            }
            // The thumbnail row is composed only when there is media.
            if (mediaList.isNotEmpty()) {
                // A plain copy is taken so the item count, keys and content all read the same
                // snapshot during this composition.
                val items = mediaList.toList()
                // The two viewer states and the live list are passed so a thumbnail can open a
                // viewer or change the list.
                val content = MediaItemContent(items, viewingVideoUri, viewingPhotoUri, mediaList)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        items.size,
                        key = ProvidedItemKey({ index, item -> "$index:${(item as ProductMedia).uriString}" }, items),
                        contentType = DefaultItemContentType(items)
                    ) { index -> content(this, index) }
                }
            }

            // The Cancel and Save buttons share the width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Cancel discards every edit, since nothing is saved before Save.
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { cancelButtonLabel() }
                Button(
                    onClick = {
                        // Checked again here so a blank name or bad price can never reach the database.
                        if (name.isNotBlank() && parsedPrice != null) {
                            // Set before the call so the button disables on the next
                            // recomposition.
                            saving = true
                            // id 0L marks a new product. An edit keeps the product's id and
                            // category, and a new product gets an empty category. The sheet closes
                            // only from saveProduct's completion callback.
                            viewModel.saveProduct(
                                id = product?.id ?: 0L,
                                name = name,
                                price = parsedPrice,
                                stockCount = stock,
                                sku = sku,
                                description = description,
                                category = product?.category ?: "",
                                mediaList = mediaList.toList()
                            ) { onDismiss() }
                        }
                    },
                    enabled = canSave,
                    modifier = Modifier.weight(1f)
                ) { saveText() }
            }
            // Bottom spacing so the last buttons clear the sheet's lower edge.
            Spacer(Modifier.height(16.dp))
        }
    }

    // The viewers sit outside the sheet's content and show whenever a URI is set.
    viewingPhotoUri.value?.let { ImageViewerDialog(uriString = it, onDismiss = { viewingPhotoUri.value = null }) }
    viewingVideoUri.value?.let { VideoPlayerDialog(uriString = it, onDismiss = { viewingVideoUri.value = null }) }

    // The confirm button clears the flag and then opens the video picker, so the dialog is gone
    // when the picker returns.
    if (showNoRecorder) {
        AlertDialog(
            onDismissRequest = { showNoRecorder = false },
            icon = { videoRecorderIcon() },
            title = { videoRecorderUnavailableText() },
            text = { noVideoAppText() },
            confirmButton = {
                TextButton(onClick = {
                    showNoRecorder = false
                    pickVideo.launch("video/*")
                }) { selectFromGalleryButtonContent() }
            },
            dismissButton = { TextButton(onClick = { showNoRecorder = false }) { cancelTextButtonContent() } }
        )
    }
}
