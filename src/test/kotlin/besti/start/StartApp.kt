/*
 * Runs MainActivity on the host under Robolectric with native graphics. The backend rule (order 0)
 * is up before the compose rule (order 1) launches the activity. start() can log in through the UI
 * with credentials from system properties, then waits for the main screen. It prints every text on
 * screen and writes a PNG of the window's decor view taken with PixelCopy.
 */
package besti.start

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import java.io.File
import me.besti.bestiapp.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (host side only): runs the backend stand-in, launches MainActivity as a device
 * would, prints the texts of the first screen and writes target/screenshots/start.png.
 * With -Dbesti.email=… -Dbesti.password=… it signs in through the app's own login screen first.
 */
@RunWith(EagerProvidersRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /** The device's part: the stand-in running, location permission granted and a location fix. */
    @get:Rule(order = 0)
    val host = AuthSteps.backend()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val email = System.getProperty("besti.email").orEmpty()
        if (email.isNotBlank()) {
            rule.onNodeWithText("Log in").performClick()
            rule.waitForIdle()
            // The email field is taken as the first text-input node and the password field as the
            // second.
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextInput(email)
            fields[1].performTextInput(System.getProperty("besti.password").orEmpty())
            // Once the login screen is open, "Log in" can show on more than one node. Requiring a
            // click action picks the submit control, and the first match is used.
            rule.onAllNodes(hasText("Log in") and hasClickAction())[0].performClick()
            AuthSteps.awaitMain(rule)
            // The Explore list, once it shows more than the shell's own five texts, the search field's and the
            // four tabs' (the screen is printed either way); waitUntil lets the test clock run through the list's
            // search debounce.
            runCatching { rule.waitUntil(20_000) { texts().size > 5 } }
        }
        println("=== Besti: texts on screen ===")
        texts().forEach { println(it) }
        screenshot(File("target/screenshots/start.png"))
    }

    private fun texts(): List<String> = AuthSteps.texts(rule)

    private fun screenshot(out: File) {
        val window = rule.activity.window
        // The bitmap matches the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The result callback is empty, so the copy's success is never checked.
        PixelCopy.request(window, bitmap, { }, Handler(Looper.getMainLooper()))
        // Idling the main looper lets the copy's work posted to that handler run before the bitmap
        // is compressed.
        shadowOf(Looper.getMainLooper()).idle()
        out.parentFile!!.mkdirs()
        // Quality 100 has no effect on PNG, which is lossless.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${out.absolutePath}")
    }
}
