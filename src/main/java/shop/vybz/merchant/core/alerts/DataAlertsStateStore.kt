/*
 * Persists alert bookkeeping: whether alerts have been bootstrapped, the highest sale id seen, and
 * which products were already flagged low. snapshot reads one consistent view of the store, save
 * writes a whole snapshot back in one edit, and reset clears every key.
 */
package shop.vybz.merchant.core.alerts

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * [AlertsStateStore] backed by Jetpack DataStore Preferences. The notified
 * product-id set is stored as a string set (ids as decimal strings).
 */
class DataAlertsStateStore(private val context: Context) : AlertsStateStore {

    /**
     * Takes only the current stored value, not a live stream; missing keys become false, null and
     * an empty set, and any entry that does not parse as a Long is dropped.
     */
    override suspend fun snapshot(): AlertsSnapshot {
        val p = context.alertsDataStore.data.first()
        return AlertsSnapshot(
            bootstrapped = p[KEY_BOOTSTRAPPED] ?: false,
            highWaterSaleId = p[KEY_HIGH_WATER],
            notifiedLowIds = (p[KEY_NOTIFIED_LOW] ?: emptySet()).mapNotNull { it.toLongOrNull() }.toSet(),
        )
    }

    override suspend fun save(snapshot: AlertsSnapshot) {
        context.alertsDataStore.edit { p ->
            p[KEY_BOOTSTRAPPED] = snapshot.bootstrapped
            // A null highWaterSaleId writes nothing, so whatever value was stored before stays in
            // place.
            snapshot.highWaterSaleId?.let { p[KEY_HIGH_WATER] = it }
            // The stored set is replaced in full, so ids left out of the snapshot are forgotten.
            p[KEY_NOTIFIED_LOW] = snapshot.notifiedLowIds.map { it.toString() }.toSet()
        }
    }

    /** Wipe all alert bookkeeping. */
    override suspend fun reset() {
        context.alertsDataStore.edit { it.clear() }
    }

    private companion object {
        val KEY_BOOTSTRAPPED = booleanPreferencesKey("bootstrapped")
        val KEY_HIGH_WATER = longPreferencesKey("high_water_sale_id")
        val KEY_NOTIFIED_LOW = stringSetPreferencesKey("notified_low_product_ids")
    }
}
