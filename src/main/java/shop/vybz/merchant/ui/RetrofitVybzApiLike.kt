/*
 * Adapts VybzApi to the interface that AuthRepository consumes. Profile calls pass straight
 * through. The two two-factor calls first wrap their string arguments into request objects and
 * then call the API.
 */
package shop.vybz.merchant.ui

import shop.vybz.merchant.core.auth.AuthRepository
import shop.vybz.merchant.core.network.Profile
import shop.vybz.merchant.core.network.SendCodeRequest
import shop.vybz.merchant.core.network.SendCodeResponse
import shop.vybz.merchant.core.network.VerifyCodeRequest
import shop.vybz.merchant.core.network.VerifyCodeResponse
import shop.vybz.merchant.core.network.VybzApi

internal class RetrofitVybzApiLike(private val api: VybzApi) : AuthRepository.VybzApiLike {
    override suspend fun profile(): Profile = api.profile()
    override suspend fun sendTwoFactorCode(purpose: String): SendCodeResponse =
        api.sendTwoFactorCode(SendCodeRequest(purpose))
    /**
     * The purpose and the code go into the request by position, in that order.
     */
    override suspend fun verifyTwoFactorCode(purpose: String, code: String): VerifyCodeResponse =
        api.verifyTwoFactorCode(VerifyCodeRequest(purpose, code))
}
