package shop.vybz.merchant.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.vybz.merchant.AppRule
import shop.vybz.merchant.MainActivity
import shop.vybz.merchant.signIn
import shop.vybz.merchant.waitForText

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun coldStartWithoutSessionShowsSignInThenSignsInAndRestores() {
        val first = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Sign in to your shop")
        compose.onNodeWithText("Email").assertIsDisplayed()
        compose.signIn("shop@vybz.test", expect = "Harbor Hardware")
        // A new activity, with new view models, restores the saved session straight to the dashboard.
        first.close()
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("Harbor Hardware") }
    }
}
