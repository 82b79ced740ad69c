/*
 * Keeps the last push token in a Preferences DataStore under one string key, so it survives
 * restarts. token, save and clear each read or edit that single key.
 */
package shop.vybz.merchant.core.push

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.pushTokenDataStore by preferencesDataStore(name = "merchant_push_token")

/** Stores the last FCM token. */
object PushTokenStore {
    private val KEY_TOKEN = stringPreferencesKey("fcm_token")

    // Reads the first snapshot, which is null before any save or after clear.
    suspend fun token(context: Context): String? =
        context.pushTokenDataStore.data.first()[KEY_TOKEN]

    suspend fun save(context: Context, token: String) {
        context.pushTokenDataStore.edit { it[KEY_TOKEN] = token }
    }

    suspend fun clear(context: Context) {
        context.pushTokenDataStore.edit { it.remove(KEY_TOKEN) }
    }
}
