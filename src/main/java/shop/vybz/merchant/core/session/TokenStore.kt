/*
 * Declares suspending token persistence, which SessionManager loads on cold-start restore and
 * saves after login or refresh.
 */
package shop.vybz.merchant.core.session

import shop.vybz.merchant.core.network.SupabaseTokenResponse

/** Persistence seam for session tokens. */
interface TokenStore {
    /**
     * Null means nothing is stored, and restore then returns null.
     */
    suspend fun load(): StoredTokens?
    suspend fun save(tokens: SupabaseTokenResponse)
    suspend fun setTwoFactorPassed(passed: Boolean)
    suspend fun clear()
}
