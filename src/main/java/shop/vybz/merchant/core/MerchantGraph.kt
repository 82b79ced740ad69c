/*
 * Lazily builds one shared ApiClient and one DataAlertsStateStore per process, each from the
 * application context so no activity is held.
 */
package shop.vybz.merchant.core

import android.content.Context
import shop.vybz.merchant.core.alerts.DataAlertsStateStore
import shop.vybz.merchant.core.network.ApiClient

object MerchantGraph {
    @Volatile private var client: ApiClient? = null
    @Volatile private var alerts: DataAlertsStateStore? = null

    fun apiClient(context: Context): ApiClient {
        // The volatile read skips the lock once a client exists, and the second check inside
        // synchronized keeps two threads from each creating one.
        return client ?: synchronized(this) {
            client ?: ApiClient.fromContext(context.applicationContext).also { client = it }
        }
    }

    fun alertsStore(context: Context): DataAlertsStateStore {
        return alerts ?: synchronized(this) {
            alerts ?: DataAlertsStateStore(context.applicationContext).also { alerts = it }
        }
    }
}
