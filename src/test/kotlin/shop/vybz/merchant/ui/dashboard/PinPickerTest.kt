/*
 * Drives PinPickerDialog alone under Robolectric: each test sets it as Compose content, lets the
 * map settle, then presses "Use this location" and checks the pair that onPicked stored in the
 * shared picked field. Links are typed into the link field and submitted with "Use". The paste
 * helper waits for "Opening…" to vanish and settles again, so each check runs only after the
 * previous link has been resolved. Short links are served from a local HttpServer, and passing a
 * zone polygon makes the dialog refuse pins outside it.
 */
package shop.vybz.merchant.ui.dashboard

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.merchant.waitForText

/** The drop-pin picker on its own: centring, pasted links, short links and the zone check. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PinPickerTest {
    // The test's default dispatcher is unconfined, so a coroutine resumed from the link resolver's
    // IO thread would stay there; a queued one runs on the main thread, as in the app.
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())

    /**
     * Holds the last pair passed to onPicked and is not reset between picks, so a missed pick is
     * caught by the enabled check and the compared values rather than by null.
     */
    private var picked: Pair<Double, Double>? = null

    private fun show(initialPin: Pair<Double, Double>? = null, boundary: List<List<Double>>? = null) {
        compose.setContent { Picker(initialPin, boundary) }
        settle()
    }

    @Composable
    private fun Picker(initialPin: Pair<Double, Double>?, boundary: List<List<Double>>? = null) =
        PinPickerDialog(initialPin, onDismiss = {}, onPicked = { lat, lng -> picked = lat to lng }, boundary = boundary)

    /** Lets the map lay out and its move/zoom animations run to the end. */
    private fun settle() {
        compose.waitForIdle()
        // Two seconds of main-looper time let the map's move and zoom animations finish, with a
        // Compose idle on each side so recomposition happens before and after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.waitForIdle()
    }

    private fun paste(text: String) {
        compose.onNodeWithTag("pin_link_field").performTextReplacement(text)
        compose.onNodeWithText("Use").performClick()
        // Waiting up to 10 s for "Opening…" to disappear covers the network round trip of a short
        // link before settling.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Opening…").fetchSemanticsNodes().isEmpty() }
        settle()
    }

    private fun assertPicks(lat: Double, lng: Double) {
        // Checking enabled first makes a refused pin fail here instead of leaving an older picked
        // value to compare.
        compose.onNodeWithText("Use this location").assertIsEnabled().performClick()
        val (gotLat, gotLng) = picked!!
        // A tolerance of 1e-3 degrees lets the map's centre differ slightly from the requested
        // point.
        assertEquals(lat, gotLat, 1e-3)
        assertEquals(lng, gotLng, 1e-3)
    }

    @Test
    fun opensOnTheInitialPinOrTheDefaultCentreAndReturnsTheCentre() {
        var initial by mutableStateOf<Pair<Double, Double>?>(null)
        // key(initial) rebuilds the dialog when initial changes, so the second pick checks that a
        // new dialog opens on the new pin.
        compose.setContent { key(initial) { Picker(initial) } }
        settle()
        assertPicks(6.8013, -58.1551)
        initial = 6.83 to -58.12
        settle()
        assertPicks(6.83, -58.12)
    }

    @Test
    fun pastedLongLinkMovesTheMapAndTextWithoutCoordinatesIsRefused() {
        show()
        paste("see you at the market")
        compose.onNodeWithText("No coordinates found in that link").assertExists()
        assertPicks(6.8013, -58.1551)
        // The pair after the @ in a long link, 6.8050 and -58.1620, becomes the centre.
        paste("https://www.google.com/maps/place/Stabroek+Market/@6.8050,-58.1620,17z/data=!3m1!4b1")
        compose.onNodeWithText("No coordinates found in that link").assertDoesNotExist()
        assertPicks(6.805, -58.162)
    }

    @Test
    fun shortLinkIsResolvedThroughItsRedirectsOrReportedWhenItLeadsNowhere() {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound so the links point back at this server.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/maps.app/pin") {
            // The resolver has to follow this 302 to find the coordinates, which appear only in
            // the Location path.
            it.responseHeaders.add("Location", "$base/maps/place/@6.7910,-58.1300,17z")
            it.sendResponseHeaders(302, -1)
            it.close()
        }
        server.createContext("/maps/place") { it.sendResponseHeaders(200, -1); it.close() }
        // A 404 gives no redirect and so no coordinates, and the dialog reports it.
        server.createContext("/maps.app/gone") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        try {
            show()
            paste("$base/maps.app/gone")
            compose.waitForText("Couldn't open that link — drag the map instead")
            // Text around the link is allowed: the URL is still found after "Dropped pin" and
            // followed.
            paste("Dropped pin $base/maps.app/pin")
            compose.onNodeWithText("Couldn't open that link — drag the map instead").assertDoesNotExist()
            assertPicks(6.791, -58.13)
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the port bound.
            server.stop(0)
        }
    }

    @Test
    fun pinOutsideTheZoneIsWarnedAndCannotBeUsed() {
        // A latitude of 6.90 lies above ZONE's highest latitude of 6.870, so the initial pin is
        // outside.
        show(initialPin = 6.90 to -58.15, boundary = ZONE)
        compose.onNodeWithText("This pin is outside the Vybz delivery zone", substring = true).assertExists()
        compose.onNodeWithText("Use this location").assertIsNotEnabled()
        // A bare "lat, lng" pair counts as a link, and 6.80, -58.15 lies inside ZONE, so the
        // warning clears.
        paste("6.80, -58.15")
        compose.onNodeWithText("This pin is outside the Vybz delivery zone", substring = true).assertDoesNotExist()
        assertPicks(6.80, -58.15)
    }

    companion object {
        /** The stand-in's delivery zone (seed.json). */
        val ZONE = listOf(
            listOf(6.870, -58.200), listOf(6.862, -58.095), listOf(6.800, -58.070),
            listOf(6.742, -58.100), listOf(6.745, -58.215), listOf(6.800, -58.235),
        )
    }
}
