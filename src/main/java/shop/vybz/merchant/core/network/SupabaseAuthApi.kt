package shop.vybz.merchant.core.network

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * GoTrue (Supabase Auth) REST surface.
 */
interface SupabaseAuthApi {
    /** Sign in with email + password. */
    @POST("auth/v1/token?grant_type=password")
    suspend fun signInWithPassword(@Body body: SupabaseLoginRequest): SupabaseTokenResponse

    /** Refresh the access token using the refresh token. */
    @POST("auth/v1/token?grant_type=refresh_token")
    suspend fun refresh(@Body body: SupabaseRefreshRequest): SupabaseTokenResponse

    /** Sign out the session of the supplied bearer token. */
    @POST("auth/v1/logout")
    suspend fun logout(@Header("Authorization") bearerToken: String)
}
