/*
 * Launches the real main activity headless on a fixed 360×640 dp xhdpi screen with native
 * graphics, logs the texts of its nodes and saves a PNG of the window, asserting only that the
 * file is non-empty.
 */
package com.meldavel.zumotrack

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host here: MainActivity under Robolectric. Prints the texts of the first
 * screen and writes it to target/screenshots/main.png (README: how to start the app).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchMainActivity {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun showFirstScreen() {
        // Waits for the first composition and layout before reading nodes or drawing.
        rule.waitForIdle()
        rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen text: $it") }
        }
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw produce
        // real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative to the test's working directory; missing parent folders are created first.
        val png = File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
        assertTrue(png.length() > 0)
    }
}
