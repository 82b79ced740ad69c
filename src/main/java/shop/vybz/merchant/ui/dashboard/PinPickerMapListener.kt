package shop.vybz.merchant.ui.dashboard

import androidx.compose.runtime.MutableState
import kotlin.Pair
import org.osmdroid.api.IGeoPoint
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Keeps the map pin anchored to the map center while panning/zooming. */
class PinPickerMapListener(
    private val mapView: MapView,
    private val marker: Marker,
    private val pin: MutableState<Pair<Double, Double>?>,
) : MapListener {
    override fun onScroll(event: ScrollEvent): Boolean {
        // Panning moves the map center, so the pin is moved back onto it.
        syncPinToMap(marker, pin, mapView.mapCenter)
        // False leaves the event unhandled for other listeners.
        return false
    }

    override fun onZoom(event: ZoomEvent): Boolean {
        // Zooming can shift the center too, so the pin is resynced here as well.
        syncPinToMap(marker, pin, mapView.mapCenter)
        return false
    }
}

/** Moves the pin state and the marker onto [center], so both always match the map centre. */
internal fun syncPinToMap(marker: Marker, pin: MutableState<Pair<Double, Double>?>, center: IGeoPoint) {
    pin.value = center.latitude to center.longitude
    marker.position = GeoPoint(center.latitude, center.longitude)
}
