package shop.vybz.merchant.core.dispatch

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persists saved dispatch presets as a single JSON blob in preferences DataStore,
 * encoded and decoded through [SavedDispatchCodec].
 *
 * [presets] emits the stored list. [upsert] stores (or replaces by name,
 * case-insensitive) a preset. [remove] deletes by name.
 */
class SavedDispatchStore(context: Context) : LocalPresetStore {

    /**
     * The application context keeps the store from holding on to an Activity or other short-lived
     * Context.
     */
    private val dataStore: DataStore<Preferences> = context.applicationContext.savedDispatchDataStore

    /**
     * This emits again after every write, so collectors see upserts and removals.
     */
    override val presets: Flow<SavedDispatchList> =
        dataStore.data.map { prefs -> SavedDispatchCodec.decode(prefs[KEY_PRESETS]) }

    /** Stores a preset, replacing any existing one with the same (case-insensitive) name. */
    suspend fun upsert(preset: SavedDispatch) = writeLock.withLock {
        val current = decode()
        // The old entry is dropped and the new one appended, so updating a preset moves it to the
        // end of the list.
        val without = current.items.filterNot { it.name.equals(preset.name, ignoreCase = true) }
        write(SavedDispatchList(items = without + preset.copy(name = preset.name)))
    }

    /** Deletes a preset by case-insensitive name. No-op when absent. */
    override suspend fun remove(name: String) = writeLock.withLock {
        val current = decode()
        write(SavedDispatchList(items = current.items.filterNot { it.name.equals(name, ignoreCase = true) }))
    }

    private suspend fun decode(): SavedDispatchList =
        SavedDispatchCodec.decode(dataStore.data.first()[KEY_PRESETS])

    private suspend fun write(list: SavedDispatchList) {
        dataStore.edit { it[KEY_PRESETS] = SavedDispatchCodec.encode(list) }
    }

    companion object {
        /**
         * Renaming this key leaves previously saved presets unread.
         */
        val KEY_PRESETS = stringPreferencesKey("presets_json")

        /** One read-and-write at a time across stores, so concurrent changes don't drop each other. */
        private val writeLock = Mutex()
    }
}
