/*
 * Exposes one preferences DataStore, stored under the name "saved_dispatches", as an extension on
 * any Context.
 */
package shop.vybz.merchant.core.dispatch

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single instance per process, so every Context shares it; a second DataStore
 * active on the same file fails.
 */
internal val Context.savedDispatchDataStore: DataStore<Preferences> by preferencesDataStore(name = "saved_dispatches")
