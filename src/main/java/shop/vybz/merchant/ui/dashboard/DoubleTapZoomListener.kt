package shop.vybz.merchant.ui.dashboard

import android.view.GestureDetector
import android.view.MotionEvent
import org.osmdroid.views.MapView

/** Double-tap zooms the map one step at the tap point. */
class DoubleTapZoomListener(
    private val mapView: MapView,
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        // zoomInFixing keeps the tapped pixel in place while zooming in.
        mapView.controller.zoomInFixing(e.x.toInt(), e.y.toInt())
        // True consumes the double tap.
        return true
    }
}
