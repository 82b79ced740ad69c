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

@Composable
private fun closeDialogIcon() { Icon(Icons.Default.Close, contentDescription = "Close dialog") }

/**
 * The RowScope receiver matches the content lambda of Material3 buttons, so these helpers can only
 * be called inside a Row-scoped slot such as a button's content.
 */
@Composable
private fun RowScope.saveText() { Text("Save", fontWeight = FontWeight.Bold) }

@Composable
private fun RowScope.cancelButtonLabel() { Text("Cancel", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }

/**
 * The icon has a null contentDescription because the Text beside it already names the action;
 * giving both would make screen readers announce it twice.
 */
@Composable
private fun RowScope.takePhotoButtonContent() {
                                    Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.size(18.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Take Photo", fontSize = 13.sp)
                                }

@Composable
private fun RowScope.recordVideoButtonContent() {
                                    Icon(Icons.Default.Videocam, contentDescription = null, modifier = Modifier.size(18.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Record Video", fontSize = 13.sp)
                                }

@Composable
private fun RowScope.galleryButtonContent() {
                                    Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Gallery", fontSize = 12.sp)
                                }

@Composable
private fun RowScope.videoButtonContent() {
                                    Icon(Icons.Default.VideoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Video", fontSize = 12.sp)
                                }

/**
 * The primary tint sets this icon apart from the untinted icons in the sibling buttons.
 */
@Composable
private fun RowScope.sampleButtonContent() {
                                    Icon(
                                        Icons.Default.AutoAwesome,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Sample", fontSize = 12.sp)
                                }

/**
 * The asterisk marks a required field, unlike the labels that say "(Optional)".
 */
@Composable
private fun productNameLabel() { Text("Product Name *") }

@Composable
private fun productNamePlaceholder() { Text("e.g. Wireless Bluetooth Speaker") }

@Composable
private fun titleIcon() { Icon(Icons.Default.Title, contentDescription = null) }

/**
 * This icon is the only content of its slot, so its contentDescription is what accessibility
 * services read for the control.
 */
@Composable
private fun clearNameIcon() { Icon(Icons.Default.Close, contentDescription = "Clear name") }

@Composable
private fun priceLabel() { Text("Price *") }

@Composable
private fun priceZeroText() { Text("0.00") }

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

@Composable
private fun skuLabel() { Text("SKU / Product Number (Optional)") }

@Composable
private fun skuPlaceholder() { Text("e.g. SKU-84920 or barcode") }

@Composable
private fun qrCodeIcon() { Icon(Icons.Default.QrCode, contentDescription = null) }

/**
 * The description names the generate action that the SKU helper text calls the wand.
 */
@Composable
private fun generateSkuIcon() { Icon(Icons.Default.AutoAwesome, contentDescription = "Generate SKU code", tint = MaterialTheme.colorScheme.primary) }

@Composable
private fun skuHelperText() { Text("Unique catalog or inventory code. Tap wand to auto-generate.") }

@Composable
private fun descriptionLabel() { Text("Description / Notes (Optional)") }

@Composable
private fun descriptionPlaceholder() { Text("Add product specifications, warranty info, or notes...") }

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

@Composable
private fun videoRecorderUnavailableText() { Text("Video Recorder Unavailable") }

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

@Composable
private fun RowScope.cancelTextButtonContent() { Text("Cancel") }

@Composable
private fun dollarSignText() { Text("$", fontWeight = FontWeight.Bold) }
