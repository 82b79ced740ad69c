/*
 * Shows a full-screen dialog where the merchant picks a drop-off point by panning an osmdroid map
 * under a marker held at the map centre. On confirm, it passes that centre's latitude and
 * longitude to onPicked. The MapView, location overlay and zone polygon live in remembered
 * MutableState holders, so the AndroidView factory, the map listeners and the Compose buttons all
 * share one map. Every scroll or zoom writes the centre into centerHolder, which drives the
 * coordinate readout, the zone check and the save button. A pasted or pre-filled Google Maps link
 * moves the map through moveTo, either at once or after a coroutine resolves a short link, and the
 * location button recentres on the first GPS fix unless the map has been dragged since.
 */
package shop.vybz.merchant.ui.dashboard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.launch
import org.osmdroid.api.IGeoPoint
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import shop.vybz.merchant.core.delivery.PointInZone
import shop.vybz.merchant.core.dispatch.GoogleMapsLink

/**
 * Full-screen map with a FIXED centre pin — you move the map under the pin.
 * The pin's tip follows the map centre live.
 *
 * Also lets the drop-off be set from a pasted Google Maps pin link (resolves
 * shortened `maps.app.goo.gl` links).
 */
/**
 * [initialLink] pre-fills + resolves an existing Google Maps pin link on open,
 * so the picker centres on it. [boundary] (a ring of points whose first two
 * values are latitude and longitude) is drawn as the delivery zone;
 * [PointInZone] decides whether the pin is outside it, which blocks Save.
 */
@Composable
fun PinPickerDialog(
    initialPin: Pair<Double, Double>?,
    onDismiss: () -> Unit,
    onPicked: (Double, Double) -> Unit,
    initialLink: String? = null,
    boundary: List<List<Double>>? = null,
) {
    // Only the "Use my location" button reads this context, to check location permission.
    val context = LocalContext.current
    // Default centre. A sensible starting view.
    val centerHolder = remember { mutableStateOf(initialPin ?: (6.8013 to -58.1551)) }
    // Stays null until the AndroidView factory runs. moveTo, the zoom buttons, the permission
    // callback and the zone effect all check for null, so anything done before the map exists has
    // no effect.
    val mapViewHolder = remember { mutableStateOf<MapView?>(null) }
    // enableMyLocation creates the overlay on first use and stores it here, so later taps reuse
    // the same overlay instead of adding another.
    val myLocOverlayHolder = remember { mutableStateOf<MyLocationNewOverlay?>(null) }
    // Once the merchant pans/zooms, stop auto-recentring on GPS fixes.
    val userMovedHolder = remember { mutableStateOf(false) }

    // ── Zone polygon ────────────────────────────────────────────────────────
    val zoneOverlayHolder = remember { mutableStateOf<Polygon?>(null) }
    // A ring needs at least three points to enclose an area. With null or fewer points, no polygon
    // is drawn, no zone check runs, and the save button stays enabled.
    val hasZone = remember(boundary) { boundary != null && boundary.size >= 3 }
    // Recomputed on every recomposition. Because sync writes centerHolder on each pan, the check
    // follows the pin live. The !! is reached only when hasZone is true, which already required a
    // non-null boundary.
    val pinOutsideZone = hasZone && !PointInZone.inside(
        centerHolder.value.first,
        centerHolder.value.second,
        boundary!!,
    )

    // Redraw the delivery-zone polygon whenever the boundary or the map view
    // changes.
    LaunchedEffect(boundary, mapViewHolder.value) {
        // Before the factory stores the MapView, the effect exits. Storing it changes this
        // effect's key, so the effect runs again and draws the zone.
        val map = mapViewHolder.value ?: return@LaunchedEffect
        // Removing the previous polygon before adding a new one keeps at most one zone overlay on
        // the map when the boundary changes.
        zoneOverlayHolder.value?.let { map.overlays.remove(it) }
        zoneOverlayHolder.value = null
        if (hasZone) {
            val poly = Polygon(map).apply {
                // Each entry's index 0 is latitude and index 1 is longitude; any further values
                // are ignored. An entry with fewer than two values would throw here.
                points = boundary!!.map { GeoPoint(it[0], it[1]) }
                outlinePaint.color = 0xFFD4AF37.toInt()
                outlinePaint.strokeWidth = 3f
                fillPaint.color = 0x14D4AF37
            }
            map.overlays.add(poly)
            zoneOverlayHolder.value = poly
            // Forces a redraw so the new polygon shows without waiting for the next map move.
            map.invalidate()
        }
    }

    // ── Paste-a-pin-link state ──────────────────────────────────────────────
    val pasteText = remember { mutableStateOf(initialLink ?: "") }
    // Stays true while a short link is being resolved. It makes useLink ignore new calls, disables
    // the Use button, and switches its label to "Opening…".
    val resolving = remember { mutableStateOf(false) }
    // Null hides the error line. It is cleared on every edit of the field and at the start of each
    // accepted useLink call.
    val pasteError = remember { mutableStateOf<String?>(null) }
    // Opened with an existing pin link: resolve it once and centre the map on
    // it, with the same resolver the paste row uses.
    val pendingLink = remember { mutableStateOf(initialLink) }
    // The scope is tied to this composition, so a resolve still running when the dialog leaves
    // composition is cancelled along with it.
    val scope = rememberCoroutineScope()

    // Tries three cases in order: a direct link with coordinates, a short link to resolve, and
    // otherwise an error. Blank input returns without clearing an earlier error.
    fun useLink(s: String) {
        val t = s.trim()
        // Refusing calls while a resolve is in flight means two short-link resolves never run at
        // the same time.
        if (t.isEmpty() || resolving.value) return
        pasteError.value = null

        // Direct pin link → synchronous, no network.
        GoogleMapsLink.parse(t)?.let { (lat, lng) ->
            moveTo(mapViewHolder, lat, lng)
            // let is inline, so this return leaves useLink itself and skips the short-link and
            // error branches.
            return
        }

        // Short links have to be resolved first.
        if (GoogleMapsLink.looksLikeShortLink(t)) {
            // Set before launching, so a second press during the network call is rejected by the
            // guard above.
            resolving.value = true
            scope.launch {
                // Both outcomes clear resolving first, so the Use button comes back whether or not
                // coordinates are found.
                val hit = GoogleMapsLink.resolve(t)
                resolving.value = false
                // A null result means the short link gave no coordinates. The merchant then sees
                // an error and can still drag the map.
                if (hit != null) moveTo(mapViewHolder, hit.first, hit.second)
                else pasteError.value = "Couldn't open that link — drag the map instead"
            }
            // Returning here keeps the "No coordinates" message from overwriting the pending
            // resolve.
            return
        }
        // Reached only for text that is neither a parseable pin link nor a short link.
        pasteError.value = "No coordinates found in that link"
    }


    // Requests fine and coarse location together; either grant is enough. For example, if only
    // coarse is granted, granted is true.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        val map = mapViewHolder.value
        // If the MapView is not there yet, a grant does nothing here and the merchant has to tap
        // the button again.
        if (granted && map != null) enableMyLocation(myLocOverlayHolder, userMovedHolder, map)
    }

    // Dialog uses its own window, so inset the content by the union of the
    // system-bar, gesture and tappable-element insets, plus a fixed bottom floor.
    val hostView = LocalView.current
    val density = LocalDensity.current
    // Computed once per host view. rootWindowInsets is null when the view is not attached, and
    // then both paddings below fall back to zero.
    val insets = remember(hostView) {
        hostView.rootWindowInsets?.let { wi ->
            WindowInsetsCompat.toWindowInsetsCompat(wi).let { c ->
                val s = c.getInsets(WindowInsetsCompat.Type.systemBars())
                val g = c.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures())
                val t = c.getInsets(WindowInsetsCompat.Type.tappableElement())
                // Takes the largest inset on each side across the three types. For example, a
                // bottom of 48 px for system bars, 60 for gestures and 48 for tappable elements
                // gives 60 px.
                Insets.of(
                    maxOf(s.left, g.left, t.left),
                    maxOf(s.top, g.top, t.top),
                    maxOf(s.right, g.right, t.right),
                    maxOf(s.bottom, g.bottom, t.bottom),
                )
            }
        }
    }
    // With decorFitsSystemWindows off, the dialog window draws under the system bars, which is why
    // the Surface pads itself with the insets computed above.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Only the top and bottom insets are applied, and the bottom gets an extra 16.dp. For
        // example, 60 px at density 2.0 becomes 30.dp + 16.dp = 46.dp.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    top = with(density) { (insets?.top ?: 0).toDp() },
                    bottom = with(density) { (insets?.bottom ?: 0).toDp() } + 16.dp,
                ),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column {
                // ── Header ──────────────────────────────────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Close and Cancel both call only onDismiss, so leaving this way never reaches
                    // onPicked.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Outlined.Close, contentDescription = "Close")
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Drop-off pin", style = MaterialTheme.typography.titleLarge)
                        // The last sentence depends on hasZone, matching whether a shaded zone is
                        // drawn.
                        Text(
                            "Drag the map to place the pin — it stays in the centre. " +
                                "Double-tap or the +/− buttons zoom. " +
                                if (hasZone) "Vybz delivery serves the shaded area — keep the pin inside it."
                                else "Vybz delivery prices by route distance from it.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // ── Paste a Google Maps pin link ────────────────────────────
                Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 4.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Any edit clears the error so a stale message does not sit under new
                        // text.
                        OutlinedTextField(
                            value = pasteText.value,
                            onValueChange = { pasteText.value = it; pasteError.value = null },
                            modifier = Modifier.weight(1f).testTag("pin_link_field"),
                            singleLine = true,
                            placeholder = { Text("Paste a Google Maps pin link") },
                            textStyle = MaterialTheme.typography.bodySmall,
                        )
                        // Enabled only for non-blank text with no resolve in flight, which matches
                        // the guards inside useLink.
                        TextButton(
                            onClick = { useLink(pasteText.value) },
                            modifier = Modifier.padding(start = 4.dp),
                            enabled = pasteText.value.isNotBlank() && !resolving.value,
                        ) { Text(if (resolving.value) "Opening…" else "Use") }
                    }
                    pasteError.value?.let { msg ->
                        Text(
                            msg,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                // ── Map with FIXED centre pin ───────────────────────────────
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // The factory runs once per AndroidView. It wraps the MapView in a FrameLayout
                    // that onRelease later unwraps.
                    AndroidView(
                        factory = { ctx ->
                            val container = FrameLayout(ctx)
                            // Clip the MapView to the dialog panel.
                            container.clipChildren = true
                            Configuration.getInstance().userAgentValue = ctx.packageName
                            MapView(ctx).also { map ->
                                mapViewHolder.value = map
                                map.setTileSource(TileSourceFactory.MAPNIK)
                                map.setMultiTouchControls(true)
                                // The built-in zoom buttons are hidden because the Compose +/−
                                // buttons below replace them.
                                map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                                // Captured at factory time, so start is initialPin or the default
                                // centre, not any later pan.
                                val start = centerHolder.value
                                // The ONLY marker — anchored to the map centre,
                                // repositioned on every scroll.
                                val marker = Marker(map).apply {
                                    position = GeoPoint(start.first, start.second)
                                    // Anchoring at the bottom centre puts the marker's tip, not
                                    // its middle, on the map point.
                                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                                }
                                map.overlays.add(marker)

                                // The one place that writes the centre. It updates centerHolder
                                // and the marker together, so the readout, the zone check and the
                                // marker always agree.
                                fun sync(p: IGeoPoint) {
                                    centerHolder.value = p.latitude to p.longitude
                                    marker.position = GeoPoint(p.latitude, p.longitude)
                                }

                                // Zoom 13.5 and the start centre are applied only after the first
                                // layout. sync then copies the resulting centre into centerHolder.
                                map.addOnFirstLayoutListener { _, _, _, _, _ ->
                                    map.controller.setZoom(13.5)
                                    map.controller.setCenter(
                                        GeoPoint(start.first, start.second),
                                    )
                                    sync(map.mapCenter)
                                    // Resolve the saved drop-off link so the picker re-opens pinned
                                    // where the merchant left it. It waits for this first layout:
                                    // a move made earlier is undone by the centring above.
                                    pendingLink.value?.let { link ->
                                        pendingLink.value = null
                                        // pendingLink is cleared before this call, so the saved
                                        // link is resolved at most once and then behaves like a
                                        // paste of that link.
                                        useLink(link)
                                    }
                                }

                                // Track the centre as the map moves; Save reads it.
                                map.addMapListener(object : MapListener {
                                    override fun onScroll(event: ScrollEvent?): Boolean {
                                        // A pinch zoom can shift the centre too, so both scroll
                                        // and zoom call sync.
                                        sync(map.mapCenter)
                                        return false
                                    }

                                    override fun onZoom(event: ZoomEvent?): Boolean {
                                        sync(map.mapCenter)
                                        return false
                                    }
                                })

                                // Double-tap zooms the OSM map in one step.
                                val doubleTapZoom = object : GestureDetector.SimpleOnGestureListener() {
                                    // Returning true consumes the double tap after zooming in one
                                    // step.
                                    override fun onDoubleTap(e: MotionEvent): Boolean {
                                        map.controller.zoomIn()
                                        return true
                                    }
                                }
                                val gesture = GestureDetector(
                                    ctx,
                                    doubleTapZoom,
                                )
                                // The detector sees every event. Any ACTION_MOVE marks the map as
                                // moved, so a GPS fix arriving later will not move the camera away
                                // from the merchant's choice.
                                map.setOnTouchListener { _, event ->
                                    gesture.onTouchEvent(event)
                                    if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                                        userMovedHolder.value = true
                                    }
                                    // Returning false leaves the MapView's own pan and pinch
                                    // handling in place.
                                    false // don't consume — let the map pan/zoom
                                }
                                // onRelease reads child 0 to detach the map, so the MapView must
                                // stay the container's first child.
                                container.addView(map)
                            }
                            container
                        },
                        modifier = Modifier.fillMaxSize().testTag("pin_picker_map"),
                        onRelease = { container ->
                            (container.getChildAt(0) as? MapView)?.onDetach()
                        },
                    )

                    // Zoom +/− buttons.
                    Column(
                        modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Zooming through these buttons does not set userMovedHolder, so a pending
                        // first-fix recentre can still move the camera afterwards.
                        FilledTonalIconButton(
                            onClick = { mapViewHolder.value?.controller?.zoomIn() },
                            colors = IconButtonDefaults.filledTonalIconButtonColors(
                                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                            ),
                        ) { Icon(Icons.Filled.Add, contentDescription = "Zoom in") }
                        FilledTonalIconButton(
                            onClick = { mapViewHolder.value?.controller?.zoomOut() },
                            colors = IconButtonDefaults.filledTonalIconButtonColors(
                                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                            ),
                        ) { Icon(Icons.Filled.Remove, contentDescription = "Zoom out") }
                    }

                    // "Use my location" button — camera recentres to the GPS fix.
                    FilledTonalIconButton(
                        onClick = {
                            val map = mapViewHolder.value ?: return@FilledTonalIconButton
                            if (hasLocationPermission(context)) {
                                // With permission already held, the overlay is enabled at once.
                                // Otherwise the launcher's callback does the same after a grant.
                                enableMyLocation(myLocOverlayHolder, userMovedHolder, map)
                            } else {
                                permLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                    ),
                                )
                            }
                        },
                        modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                        ),
                    ) { Icon(Icons.Filled.MyLocation, contentDescription = "Use my location") }
                }

                // ── Bottom bar: coords + Cancel/Use ─────────────────────────
                Surface(tonalElevation = 3.dp) {
                    Column {
                        // Shown only when a zone exists and the current centre falls outside it;
                        // the same flag disables the save button.
                        if (pinOutsideZone) {
                            Text(
                                "This pin is outside the Vybz delivery zone (the shaded area on the map) — move it inside to dispatch.",
                                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Five decimals via String.format with the default locale. For
                            // example, latitude 6.8013 shows as 6.80130, and some locales use a
                            // comma as the decimal separator.
                            Text(
                                "Pin: %.5f, %.5f".format(centerHolder.value.first, centerHolder.value.second),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.labelMedium,
                            )
                            TextButton(onClick = onDismiss) { Text("Cancel") }
                            // Passes the live centre. This button does not call onDismiss, so
                            // closing the dialog after a pick is left to the caller.
                            Button(
                                onClick = { onPicked(centerHolder.value.first, centerHolder.value.second) },
                                enabled = !pinOutsideZone,
                                modifier = Modifier.padding(start = 4.dp),
                            ) { Text("Use this location") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Does nothing if the map has not been created yet. Otherwise it animates to the point and zooms
 * in only when the view is below 16.5: from 13.5 it goes to 17 over 400 ms, while 18 is kept as
 * is.
 */
private fun moveTo(mapViewHolder: MutableState<MapView?>, lat: Double, lng: Double) {
    mapViewHolder.value?.let { map ->
        map.controller.animateTo(GeoPoint(lat, lng))
        if (map.zoomLevelDouble < 16.5) map.controller.zoomTo(17.0, 400L)
    }
}

/**
 * Either fine or coarse location counts as permission, matching the launcher's grant check.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Creates the overlay on first call and reuses it afterwards. It enables location updates and
 * re-arms auto-centring, then queues a recentre for the first fix.
 */
private fun enableMyLocation(
    overlayHolder: MutableState<MyLocationNewOverlay?>,
    userMovedHolder: MutableState<Boolean>,
    map: MapView,
) {
    val overlay = overlayHolder.value ?: MyLocationNewOverlay(map).also {
        overlayHolder.value = it
        map.overlays.add(it)
    }
    if (!overlay.isMyLocationEnabled) overlay.enableMyLocation()
    // Re-arm auto-centre so this tap actually moves the camera.
    userMovedHolder.value = false
    // map.post moves the camera work onto the view's thread before touching the controller.
    overlay.runOnFirstFix {
        map.post {
            // A drag since the tap cancels the recentre, so the merchant's manual placement wins.
            if (userMovedHolder.value) return@post
            // If no fix has arrived yet, lastFix is null and nothing moves.
            overlay.lastFix?.let { g ->
                map.controller.animateTo(GeoPoint(g.latitude, g.longitude))
                // Raises the zoom to at least 15 but never zooms out a map that is already closer
                // in.
                if (map.zoomLevelDouble < 15.0) map.controller.setZoom(15.0)
            }
        }
    }
}
