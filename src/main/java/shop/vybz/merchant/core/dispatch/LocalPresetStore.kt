package shop.vybz.merchant.core.dispatch

import kotlinx.coroutines.flow.Flow

/**
 * Local-only store of saved dispatch presets.
 */
interface LocalPresetStore {
    val presets: Flow<SavedDispatchList>
    /**
     * Presets are addressed by name alone; no other key is taken.
     */
    suspend fun remove(name: String)
}
