/*
 * Exposes a preferences-backed DataStore on any Context for session data.
 */
package shop.vybz.merchant.core.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate ties this store to the file name merchant_session.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "merchant_session")
