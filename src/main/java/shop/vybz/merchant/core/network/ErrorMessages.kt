package shop.vybz.merchant.core.network

import com.squareup.moshi.Moshi
import retrofit2.HttpException
import java.io.IOException

/**
 * Turns a thrown network/HTTP error into a message the user can act on,
 * preferring the reasons carried in the server's error body.
 *
 * 400 with invalid_credentials, 429 (with the retry_in wait when given), 401
 * and 403 get fixed messages; everything else uses the body's description,
 * then its error code, then a message by status.
 */
object ErrorMessages {
    /** Reasonable fallback generator for any HTTP failure. */
    fun forHttp(
        code: Int,
        body: ApiErrorBody?,
    ): String {
        val error = body?.error
        // error_description is preferred over message.
        val detail = body?.error_description ?: body?.message
        // Order matters. The fixed messages for 400 with invalid_credentials, 429, 401 and 403 win
        // over any body text. A 400 with another error code falls through to the body.
        return when {
            code == 400 && error == "invalid_credentials" ->
                "Incorrect email or password."
            code == 429 -> {
                val wait = body?.retry_in
                if (wait != null) {
                    "Please wait ${wait}s before requesting another code."
                } else {
                    "Too many requests — try again shortly."
                }
            }
            code == 401 -> "Invalid or expired code."
            code == 403 -> "Not available for this account."
            detail != null -> detail
            error != null -> error
            // 5xx is only reached when the body gave neither a description nor an error code.
            code >= 500 -> "Server error — try again later."
            else -> "Request failed ($code). Try again."
        }
    }

    fun forThrowable(
        e: Throwable,
        moshi: Moshi?,
    ): String =
        when (e) {
            is HttpException -> forHttp(e.code(), e.body(moshi))
            is IOException -> "Network error — check your connection and try again."
            else -> "Something went wrong. Try again."
        }

    fun HttpException.body(
        moshi: Moshi?,
    ): ApiErrorBody? =
        try {
            // Any failure yields null, so callers fall back to status-based messages. This covers
            // a null moshi, a missing body and unparsable JSON.
            moshi?.adapter(ApiErrorBody::class.java)?.fromJson(response()?.errorBody()?.string())
        } catch (_: Exception) {
            null
        }
}
