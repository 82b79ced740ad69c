// Host stand-in: Android itself is not here, so Robolectric plays the device. This starts the
// backend stand-in (stubs/backend) on this machine unless one already answers on its port,
// launches MainActivity, prints the texts of the first screen and saves a screenshot to
// target/launch.png. Run it with the README's start command.
package stub.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import java.io.File
import java.net.Socket
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import shop.vybz.merchant.MainActivity
import stub.backend.StubBackend

/**
 * Runs MainActivity on the JVM under Robolectric rather than on a device or emulator. The NATIVE
 * graphics mode makes the decor view draw real pixels, which Robolectric's legacy mode does not,
 * so the saved screenshot shows the rendered screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    init {
        val running = runCatching { Socket("127.0.0.1", 8787).close() }.isSuccess
        if (!running) StubBackend.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // The first screen comes after the boot screen has restored (or not) a saved session.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Vybz Market").fetchSemanticsNodes().isEmpty() }
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
                .toList()
        }
        println("First screen:\n  " + texts.joinToString("\n  "))
        val shot = File("target/launch.png").apply { parentFile.mkdirs() }
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${shot.absolutePath}")
    }
}
