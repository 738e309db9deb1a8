package ru.landetec.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: Robolectric is its host. Starts the stand-in (or uses the one that
 * -Dlandetec.baseUrl names), starts MainActivity from the project's own manifest, lets the home
 * screen load, prints the text on screen and writes target/screens/home.png.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppLauncher {
    init {
        StubServer.baseUrl
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitUntil(20_000) { !compose.activity.isFinishing && texts().any { it.contains("₽") } }
        // Coil decodes off the main thread and cross-fades by wall clock: let it settle, draw once,
        // wait past the crossfade, then capture.
        repeat(20) { Thread.sleep(50); compose.waitForIdle() }
        compose.onRoot().captureToImage()
        Thread.sleep(400)
        compose.waitForIdle()
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        val out = File("target/screens/home.png").absoluteFile
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== LandeTec on screen (stand-in at ${StubServer.baseUrl}) ===")
        texts().forEach(::println)
        println("=== screenshot: $out (${bitmap.width}x${bitmap.height}) ===")
    }

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            }
}
