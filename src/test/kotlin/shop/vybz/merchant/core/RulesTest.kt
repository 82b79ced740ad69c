/*
 * Plain JUnit tests, with no Android runtime, of pure rule functions. They cover the sign-in gate
 * that picks a screen from a profile, the mapping from HTTP errors and exceptions to user text,
 * the parser that pulls a coordinate pair out of pasted map links, and the point-in-polygon check
 * for delivery zones. Each test feeds hand-built inputs and checks exact outputs, so any change to
 * wording or precedence shows up here.
 */
package shop.vybz.merchant.core

import com.squareup.moshi.Moshi
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import shop.vybz.merchant.core.auth.Gate
import shop.vybz.merchant.core.auth.gateFor
import shop.vybz.merchant.core.delivery.PointInZone
import shop.vybz.merchant.core.dispatch.GoogleMapsLink
import shop.vybz.merchant.core.network.ApiErrorBody
import shop.vybz.merchant.core.network.ErrorMessages
import shop.vybz.merchant.core.network.Profile

/** The pure rules the sign-in, dispatch and pin jobs rest on. */
class RulesTest {
    /**
     * An active vendor without two-factor, the base that each case changes with copy.
     */
    private val vendor = Profile(role = "vendor", status = "active")

    @Test
    fun gateChecksRoleThenStatusThenTwoFactor() {
        // A missing profile maps to AccountInactive even when two-factor has passed.
        assertEquals(Gate.AccountInactive, gateFor(null, twoFactorPassed = true))
        // A pending customer is a customer first.
        assertEquals(Gate.NotAVendor, gateFor(vendor.copy(role = "customer", status = "pending"), false))
        // Pending status wins over an unfinished two-factor step: account checks come before the
        // code.
        assertEquals(Gate.AccountPending, gateFor(vendor.copy(status = "pending", two_factor_enabled = true), false))
        assertEquals(Gate.AccountSuspended, gateFor(vendor.copy(status = "suspended"), false))
        assertEquals(Gate.AccountInactive, gateFor(vendor.copy(status = "inactive"), false))
        // Two-factor is asked for only when it is enabled and not yet passed; a vendor without it
        // reaches the dashboard whatever twoFactorPassed says.
        assertEquals(Gate.RequireTwoFactor, gateFor(vendor.copy(two_factor_enabled = true), false))
        assertEquals(Gate.Dashboard, gateFor(vendor.copy(two_factor_enabled = true), true))
        assertEquals(Gate.Dashboard, gateFor(vendor, false))
    }

    private fun msg(code: Int, body: ApiErrorBody?) = ErrorMessages.forHttp(code, body)

    @Test
    fun errorMessagesPreferFixedTextThenBody() {
        // Known error codes get fixed text that ignores error_description. A 429 with retry_in
        // fills in the seconds, so 42 gives "Please wait 42s before requesting another code."
        assertEquals("Incorrect email or password.", msg(400, ApiErrorBody(error = "invalid_credentials", error_description = "x")))
        assertEquals("Please wait 42s before requesting another code.", msg(429, ApiErrorBody(retry_in = 42)))
        assertEquals("Too many requests — try again shortly.", msg(429, null))
        // 401 and 403 always use fixed text and ignore any message in the body.
        assertEquals("Invalid or expired code.", msg(401, ApiErrorBody(message = "ignored")))
        assertEquals("Not available for this account.", msg(403, null))
        // validation_failed shows error_description ahead of message, and 422 shows message. An
        // unrecognised code such as insufficient_credit is shown as it stands.
        assertEquals("Email required", msg(400, ApiErrorBody(error = "validation_failed", error_description = "Email required", message = "m")))
        assertEquals("Name missing", msg(422, ApiErrorBody(message = "Name missing")))
        assertEquals("insufficient_credit", msg(400, ApiErrorBody(error = "insufficient_credit")))
        // With no usable body, 5xx statuses map to the server text and other statuses to a generic
        // line naming the code, so 404 gives "Request failed (404). Try again."
        assertEquals("Server error — try again later.", msg(503, null))
        assertEquals("Request failed (404). Try again.", msg(404, ApiErrorBody()))
    }

    @Test
    fun errorMessagesReadTheErrorBodyOfAThrowable() {
        // forThrowable reads the Retrofit error body with this Moshi instance before it falls back
        // to the status.
        val moshi = Moshi.Builder().build()
        val body = """{"error":"validation_failed","error_description":"Email and password are required"}"""
            .toResponseBody("application/json".toMediaType())
        val http = HttpException(Response.error<Any>(400, body))
        assertEquals("Email and password are required", ErrorMessages.forThrowable(http, moshi))
        // Unreadable bodies fall back to the status.
        val html = HttpException(Response.error<Any>(500, "<html>".toResponseBody("text/html".toMediaType())))
        assertEquals("Server error — try again later.", ErrorMessages.forThrowable(html, moshi))
        // IOException means no response arrived at all; any other exception gets the catch-all
        // text.
        assertEquals("Network error — check your connection and try again.", ErrorMessages.forThrowable(IOException(), moshi))
        assertEquals("Something went wrong. Try again.", ErrorMessages.forThrowable(IllegalStateException(), moshi))
    }

    @Test
    fun googleMapsLinkReadsEachForm() {
        // The camera position after @ is read as latitude first, then longitude.
        assertEquals(6.81 to -58.16, GoogleMapsLink.parse("https://www.google.com/maps/place/X/@6.81,-58.16,17z"))
        // The !3d!4d pin wins over the camera position after @.
        assertEquals(6.8 to -58.1, GoogleMapsLink.parse("https://www.google.com/maps/place/X/@6.9,-58.2,17z/data=!3m1!4b1!4m5!3m4!1s0x0:0x0!8m2!3d6.8!4d-58.1"))
        // The q parameter is accepted with a literal or a percent-encoded comma; a bare pair with
        // surrounding spaces is accepted too.
        assertEquals(6.82 to -58.15, GoogleMapsLink.parse("https://maps.google.com/?q=6.82,-58.15"))
        assertEquals(6.82 to -58.15, GoogleMapsLink.parse("https://maps.google.com/?q=6.82%2C-58.15"))
        assertEquals(6.83 to -58.14, GoogleMapsLink.parse("  6.83, -58.14 "))
        // For geo: URIs the pair right after the scheme is used, not the one in q.
        assertEquals(6.84 to -58.13, GoogleMapsLink.parse("geo:6.84,-58.13?q=1.0,2.0"))
        // Text with no coordinate pair, including empty input, gives null rather than a guess.
        assertNull(GoogleMapsLink.parse("Lagoon Kitchen, Main Street"))
        assertNull(GoogleMapsLink.parse(""))
        // Out of range: a three-digit latitude in the data pin, a longitude past 180.
        assertNull(GoogleMapsLink.parse("https://www.google.com/maps/data=!3d123.5!4d-58.1"))
        // A pair outside valid latitude or longitude bounds gives null; here the longitude is
        // 190.5.
        assertNull(GoogleMapsLink.parse("45.0, 190.5"))
        // Short links are only recognised by host here, never parsed for coordinates.
        assertTrue(GoogleMapsLink.looksLikeShortLink("https://maps.app.goo.gl/abc"))
        assertFalse(GoogleMapsLink.looksLikeShortLink("https://example.com/abc"))
    }

    @Test
    fun pointInZoneCastsARay() {
        // A ring is a list of two-number vertices and is left unclosed: the first vertex is not
        // repeated at the end.
        val square = listOf(listOf(0.0, 0.0), listOf(0.0, 10.0), listOf(10.0, 10.0), listOf(10.0, 0.0))
        // (5, 5) is inside the square; points past any side, on either axis, are outside.
        assertTrue(PointInZone.inside(5.0, 5.0, square))
        assertFalse(PointInZone.inside(15.0, 5.0, square))
        assertFalse(PointInZone.inside(5.0, -1.0, square))
        // A concave ring: the notch at the top is outside.
        val u = listOf(listOf(0.0, 0.0), listOf(0.0, 9.0), listOf(9.0, 9.0), listOf(9.0, 6.0), listOf(3.0, 6.0), listOf(3.0, 3.0), listOf(9.0, 3.0), listOf(9.0, 0.0))
        // A ray from a point in the notch crosses the ring an even number of times, so the point
        // is outside; a point in the lower arm crosses an odd number of times.
        assertFalse(PointInZone.inside(6.0, 4.5, u))
        assertTrue(PointInZone.inside(6.0, 1.5, u))
        // Two vertices enclose no area, so no point is inside.
        assertFalse(PointInZone.inside(1.0, 1.0, square.take(2)))
    }
}
