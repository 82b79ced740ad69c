package shop.vybz.merchant.core.auth

import retrofit2.HttpException
import shop.vybz.merchant.core.network.Profile
import shop.vybz.merchant.core.network.SendCodeResponse
import shop.vybz.merchant.core.network.SupabaseAuthApi
import shop.vybz.merchant.core.network.SupabaseLoginRequest
import shop.vybz.merchant.core.network.SupabaseTokenResponse
import shop.vybz.merchant.core.network.VerifyCodeResponse
import shop.vybz.merchant.core.session.Session
import shop.vybz.merchant.core.session.SessionManager

/**
 * Drives sign-in, the email-OTP step, silent restore, and logout.
 *
 * Login sequence:
 *  1. Sign in with Supabase → tokens.
 *  2. Fetch the profile from the backend → the gate decision.
 *  3. If the account has 2FA enabled, send the email OTP now.
 *
 * Returns the [Gate] the UI should route to, or throws on a transport/auth
 * failure.
 */
class AuthRepository(
    private val supabaseAuth: SupabaseAuthApi,
    private val api: VybzApiLike,
    private val sessions: SessionManager,
) {
    /** The backend calls this needs. */
    interface VybzApiLike {
        suspend fun profile(): Profile
        suspend fun sendTwoFactorCode(purpose: String): SendCodeResponse
        suspend fun verifyTwoFactorCode(purpose: String, code: String): VerifyCodeResponse
    }

    private companion object {
        const val PURPOSE_LOGIN = "login"
    }

    /** Sign in and resolve the destination [Gate] (may be [Gate.RequireTwoFactor]). */
    suspend fun login(email: String, password: String): Gate {
        val tokens = supabaseAuth.signInWithPassword(SupabaseLoginRequest(email, password))
        // Tokens are adopted before the profile fetch, and nothing here catches a failure, so if
        // profile() throws, the adopted tokens stay in the session.
        sessions.adopt(tokens)
        val profile = api.profile()
        sessions.setProfile(profile)

        // A fresh sign-in never counts as having passed the OTP, so a vendor with 2FA enabled
        // always gets RequireTwoFactor here.
        val gate = gateFor(profile, twoFactorPassed = false)
        // Only send the OTP when we are actually going to ask for it.
        if (gate == Gate.RequireTwoFactor) {
            api.sendTwoFactorCode(PURPOSE_LOGIN)
        }
        return gate
    }

    /**
     * Verify the email OTP. On success re-derive the gate, recording the passed
     * step via [SessionManager.markTwoFactorPassed].
     */
    suspend fun verifyTwoFactor(code: String): Gate {
        // Surrounding whitespace is stripped from the code before sending.
        val response = api.verifyTwoFactorCode(PURPOSE_LOGIN, code.trim())
        // If the response carries no user, the profile stored during login is kept.
        response.user?.let { sessions.setProfile(it) }
        sessions.markTwoFactorPassed()
        // A missing session or profile yields AccountInactive.
        return gateFor(sessions.current?.profile, twoFactorPassed = true)
    }

    /** "Didn't get the code? Resend email" — requests a fresh code. */
    suspend fun resendTwoFactorCode(): SendCodeResponse = api.sendTwoFactorCode(PURPOSE_LOGIN)

    /**
     * On app launch, silently restore an existing session. Returns the gate to
     * route to, or null if there's no session (fall through to login).
     */
    suspend fun restore(): Gate? {
        val session = sessions.restore() ?: return null
        return try {
            val profile = api.profile()
            sessions.setProfile(profile)
            // Reuses the stored OTP flag, so a restored session that already passed is not
            // challenged again; no code is sent here.
            gateFor(profile, twoFactorPassed = session.twoFactorPassed)
        } catch (e: Exception) {
            // Any failure routes to sign-in; only a refusal (4xx) drops the stored session, so
            // one restored offline or during a server error is tried again on the next launch.
            if (e is HttpException && e.code() < 500) sessions.clear()
            null
        }
    }

    /** Best-effort server logout, always clears locally. */
    suspend fun logout() {
        val token = sessions.accessToken
        if (token != null) {
            try {
                supabaseAuth.logout("Bearer $token")
            } catch (e: Exception) {
                // Best effort — local teardown still proceeds.
            }
        }
        // Runs whether the server call failed or there was no token.
        sessions.clear()
    }
}
