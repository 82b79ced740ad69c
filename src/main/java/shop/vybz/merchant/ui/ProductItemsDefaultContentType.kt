/*
 * Content-type function that returns null for any item it is given.
 */
package shop.vybz.merchant.ui

object ProductItemsDefaultContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
