/*
 * Screens of the auth flow. BOOT is the default screen in AuthUiState.
 */
package shop.vybz.merchant.ui

enum class Screen { BOOT, LOGIN, TWO_FACTOR, GATE, DASHBOARD }
