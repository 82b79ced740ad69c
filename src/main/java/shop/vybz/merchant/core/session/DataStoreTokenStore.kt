/*
 * Keeps the Supabase access and refresh tokens, their expiry and a vendor two-factor flag in a
 * Preferences DataStore behind TokenStore. Each write runs as its own edit transaction, and load
 * rebuilds StoredTokens from one snapshot of the data.
 */
package shop.vybz.merchant.core.session

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import shop.vybz.merchant.core.network.SupabaseTokenResponse

class DataStoreTokenStore(private val context: Context) : TokenStore {

    override suspend fun save(tokens: SupabaseTokenResponse) {
        context.sessionDataStore.edit { prefs ->
            prefs[KEY_ACCESS] = tokens.access_token
            prefs[KEY_REFRESH] = tokens.refresh_token
            // Expiry is written only when the response carries one.
            tokens.expires_at?.let { prefs[KEY_EXPIRES_AT] = it }
        }
    }

    override suspend fun setTwoFactorPassed(passed: Boolean) {
        context.sessionDataStore.edit { prefs -> prefs[KEY_2FA_PASSED] = passed }
    }

    override suspend fun load(): StoredTokens? {
        val prefs = context.sessionDataStore.data.first()
        // Both tokens must be present; if either key is missing, load reports no session at all.
        val access = prefs[KEY_ACCESS] ?: return null
        val refresh = prefs[KEY_REFRESH] ?: return null
        return StoredTokens(
            access,
            refresh,
            prefs[KEY_EXPIRES_AT],
            prefs[KEY_2FA_PASSED] ?: false,
        )
    }

    override suspend fun clear() {
        // Removes every key in this store, including the two-factor flag, not only the tokens.
        context.sessionDataStore.edit { it.clear() }
    }

    private companion object {
        val KEY_ACCESS = stringPreferencesKey("supabase_access_token")
        val KEY_REFRESH = stringPreferencesKey("supabase_refresh_token")
        val KEY_EXPIRES_AT = longPreferencesKey("supabase_expires_at")
        val KEY_2FA_PASSED = booleanPreferencesKey("vendor_two_factor_passed")
    }
}
