package shop.vybz.merchant.core.auth

/** Where the post-login flow routes the user, derived from the profile. */
sealed interface Gate {
    /** Role is not `vendor`. */
    data object NotAVendor : Gate

    /** Status is neither pending, suspended nor active, or the profile is missing. */
    data object AccountInactive : Gate

    /** `status = pending`. */
    data object AccountPending : Gate

    /** `status = suspended`. */
    data object AccountSuspended : Gate

    /** Vendor with 2FA enabled that hasn't passed the OTP step this session. */
    data object RequireTwoFactor : Gate

    /** Active vendor, access allowed → the dashboard. */
    data object Dashboard : Gate
}
