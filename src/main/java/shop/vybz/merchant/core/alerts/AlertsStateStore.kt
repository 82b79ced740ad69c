/*
 * Suspending storage for the baseline that each poll reads and then overwrites.
 */
package shop.vybz.merchant.core.alerts

/**
 * Persists [AlertsSnapshot].
 */
interface AlertsStateStore {
    suspend fun snapshot(): AlertsSnapshot
    suspend fun save(snapshot: AlertsSnapshot)
    suspend fun reset()
}
