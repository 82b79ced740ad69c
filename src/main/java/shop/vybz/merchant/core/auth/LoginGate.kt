package shop.vybz.merchant.core.auth

import shop.vybz.merchant.core.network.Profile

/**
 * Given the profile resolved right after sign-in and whether the email OTP has
 * been completed this session, decide where routing should go.
 *
 * Checks run in order; the first match wins.
 */
fun gateFor(profile: Profile?, twoFactorPassed: Boolean): Gate = when {
    // The role is checked before the status, and 2FA is checked only for active vendors.
    profile == null -> Gate.AccountInactive
    profile.role != "vendor" -> Gate.NotAVendor
    profile.status == "pending" -> Gate.AccountPending
    profile.status == "suspended" -> Gate.AccountSuspended
    profile.status != "active" -> Gate.AccountInactive
    profile.two_factor_enabled && !twoFactorPassed -> Gate.RequireTwoFactor
    else -> Gate.Dashboard
}
