/*
 * Supplies the app's Material 3 light colour scheme built from the two brand colours; screen
 * content must be wrapped in VybzTheme for MaterialTheme lookups to resolve to it.
 */
package shop.vybz.merchant.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Brand gold: amounts and highlights on the charcoal cards. */
val VybzGold = Color(0xFFD4AF37)

/** Brand charcoal: the money cards and the primary colour. */
val VybzCharcoal = Color(0xFF2B2A28)

/**
 * Only these four roles are set; every other role keeps lightColorScheme's default.
 */
private val Colors = lightColorScheme(
    primary = VybzCharcoal,
    onPrimary = Color(0xFFECEAE4),
    secondary = VybzGold,
    onSecondary = VybzCharcoal,
)

@Composable
fun VybzTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, content = content)
}
