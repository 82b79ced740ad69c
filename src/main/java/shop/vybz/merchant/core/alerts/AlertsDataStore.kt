/*
 * Gives every Context one shared Preferences DataStore named "merchant_alerts", created lazily on
 * first use.
 */
package shop.vybz.merchant.core.alerts

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.alertsDataStore by preferencesDataStore(name = "merchant_alerts")
