package shop.vybz.merchant.core.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException
import shop.vybz.merchant.core.network.Profile
import shop.vybz.merchant.core.network.SupabaseAuthApi
import shop.vybz.merchant.core.network.SupabaseRefreshRequest
import shop.vybz.merchant.core.network.SupabaseTokenResponse

/**
 * Holds the in-memory [Session] and coordinates access/refresh token rotation.
 *
 * A single Mutex serialises refreshes so concurrent callers don't refresh twice.
 */
class SessionManager(
    private val store: TokenStore,
    private val supabaseAuth: SupabaseAuthApi,
) {
    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session

    private val refreshMutex = Mutex()

    /** Current bearer token, or null when logged out. */
    val accessToken: String? get() = _session.value?.accessToken

    val current: Session? get() = _session.value

    /** Persist freshly-issued tokens and publish the session. */
    suspend fun adopt(tokens: SupabaseTokenResponse) {
        store.save(tokens)
        // A fresh login always begins un-verified; MFA sets it later.
        store.setTwoFactorPassed(false)
        _session.value = Session(
            accessToken = tokens.access_token,
            refreshToken = tokens.refresh_token,
            expiresAt = tokens.expires_at,
        )
    }

    /** Attach the fetched merchant profile to the live session. */
    suspend fun setProfile(profile: Profile) {
        // Does nothing when logged out.
        _session.value = _session.value?.copy(profile = profile)
    }

    /** Record a successful MFA challenge for the current session. */
    suspend fun markTwoFactorPassed() {
        store.setTwoFactorPassed(true)
        _session.value = _session.value?.copy(twoFactorPassed = true)
    }

    /** Rehydrate on cold start. Returns the restored session or null if none. */
    suspend fun restore(): Session? {
        val stored = store.load() ?: return null
        // The profile is not persisted, so a restored session has none until setProfile runs.
        val restored = Session(
            accessToken = stored.accessToken,
            refreshToken = stored.refreshToken,
            expiresAt = stored.expiresAt,
            twoFactorPassed = stored.twoFactorPassed,
        )
        _session.value = restored
        return restored
    }

    /**
     * Refresh the access token.
     *
     * Returns the new access token on success, null if there is no session or
     * the refresh failed. Only a refresh the server rejected clears the session.
     */
    suspend fun refreshTokens(staleToken: String? = null): String? {
        // Capture the token the caller saw before taking the lock, so a caller that arrives after
        // another refresh can see it is stale. Returns null when logged out.
        val stale = staleToken ?: accessToken ?: return null
        return refreshMutex.withLock {
            // The session may have been cleared while this call waited on the lock.
            val current = _session.value ?: return null
            // Another caller may have already refreshed while we waited on the lock.
            if (current.accessToken != stale) {
                return current.accessToken
            }
            // A rejection (4xx) signs the user out; a network failure or server error keeps the
            // session, so a later call can refresh it.
            val fresh = try {
                supabaseAuth.refresh(
                    SupabaseRefreshRequest(refresh_token = current.refreshToken),
                )
            } catch (e: Exception) {
                // clear() does not take refreshMutex, so calling it while holding the lock cannot
                // deadlock.
                if (e is HttpException && e.code() < 500) clear()
                return null
            }
            // Save before publishing, so observers never see a token that has not been persisted.
            store.save(fresh)
            // Profile and two-factor state carry over from the current session.
            _session.value = current.copy(
                accessToken = fresh.access_token,
                refreshToken = fresh.refresh_token,
                expiresAt = fresh.expires_at ?: current.expiresAt,
            )
            fresh.access_token
        }
    }

    /** Sign out: drop persisted tokens and publish null. */
    suspend fun clear() {
        store.clear()
        _session.value = null
    }
}
