/*
 * Contract for delivering a whole batch of alert events in one call.
 */
package shop.vybz.merchant.core.alerts

interface AlertPoster {
    fun post(events: List<AlertEvent>)
}
