package shop.vybz.merchant.ui

import shop.vybz.merchant.core.auth.Gate
import shop.vybz.merchant.core.network.Profile

/** Everything the UI needs to draw one frame. */
data class AuthUiState(
    val screen: Screen = Screen.BOOT,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    /** Merchant gate, if fetched. */
    val gate: Gate? = null,
    /** Merchant profile, if fetched. */
    val profile: Profile? = null,
    val resendIn: Int = 0,
)
