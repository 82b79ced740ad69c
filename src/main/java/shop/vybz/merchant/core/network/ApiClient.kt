package shop.vybz.merchant.core.network

import android.content.Context
import com.squareup.moshi.Moshi
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import shop.vybz.merchant.R
import shop.vybz.merchant.core.session.DataStoreTokenStore
import shop.vybz.merchant.core.session.SessionManager

/**
 * The app's one network stack: a Moshi over the project's adapters, Retrofit for the backend and
 * for Supabase Auth at the configured base URL, and the [SessionManager] whose bearer token the
 * backend calls carry.
 */
class ApiClient(
    val moshi: Moshi,
    val api: VybzApi,
    val supabaseAuth: SupabaseAuthApi,
    val sessions: SessionManager,
) {
    /**
     * Adds the session's bearer token. A 401 is answered once: the token is refreshed and the
     * request sent again; a refused refresh clears the session, and the 401 goes back to the caller.
     */
    private class BearerInterceptor(private val sessions: SessionManager) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val token = sessions.accessToken
            val response = chain.proceed(chain.request().withBearer(token))
            if (response.code != 401 || token == null) return response
            // OkHttp runs interceptors on its own threads, so blocking here holds no UI thread.
            val fresh = runBlocking { sessions.refreshTokens(token) } ?: return response
            response.close()
            return chain.proceed(chain.request().withBearer(fresh))
        }

        private fun okhttp3.Request.withBearer(token: String?) =
            if (token == null) this else newBuilder().header("Authorization", "Bearer $token").build()
    }

    companion object {
        fun fromContext(context: Context): ApiClient {
            // The backend and Supabase Auth share one base URL, set in res/values (api_base_url).
            val baseUrl = context.getString(R.string.api_base_url)
            val moshi = Moshi.Builder().build()
            val http = OkHttpClient()
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
            // Auth calls go out without the session's bearer: a dead session must not ride along.
            val supabaseAuth = retrofit.client(http).build().create(SupabaseAuthApi::class.java)
            val sessions = SessionManager(DataStoreTokenStore(context), supabaseAuth)
            val authed = http.newBuilder().addInterceptor(BearerInterceptor(sessions)).build()
            val api = retrofit.client(authed).build().create(VybzApi::class.java)
            return ApiClient(moshi, api, supabaseAuth, sessions)
        }
    }
}
