/*
 * Runs MatchImageGenerator against a loopback server that serves two solid-color PNG logos and
 * answers 404 for any other path. Each card takes its home logo from the given path, always uses
 * the blue logo for the away side, and is then checked by sampling pixels in the left and right
 * halves.
 */
package app.misc

import android.graphics.Bitmap
import android.graphics.Color

import com.primetv.watch.serve
import com.primetv.watch.url
import com.primetv.watch.waitUntil

import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes bitmap drawing, PNG compression and decoding real, so getPixel
 * returns the colors that were actually drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MatchImageGeneratorTest {

    private fun png(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private val logos = mapOf("/red.png" to png(Color.RED), "/blue.png" to png(Color.BLUE))
    /**
     * Unknown paths get a 404 with an empty body, and the second card relies on this for its
     * failing home logo.
     */
    private val server = serve { logos[it]?.let { logo -> 200 to logo } ?: (404 to ByteArray(0)) }

    /** Calls generate() off the main thread while the main Looper runs. */
    private fun generate(homeLogo: String): Bitmap {
        val generator = MatchImageGenerator(RuntimeEnvironment.getApplication(), server.url(homeLogo),
            server.url("/blue.png"), "Home", "A Very Long Away Name", "20:00")
        var card: Bitmap? = null
        thread { card = runBlocking { generator.generate() } }
        waitUntil { card != null }
        return card!!
    }

    @Test
    fun cardHoldsBothLogosAndKeepsTheBackgroundWhereALogoFails() {
        val card = generate("/red.png")
        assertEquals(1200 to 675, card.width to card.height)
        assertEquals(Color.RED, card.getPixel(300, 300))
        assertEquals(Color.BLUE, card.getPixel(900, 300))

        val partial = generate("/missing.png")
        val background = partial.getPixel(300, 300)
        assertTrue(Color.green(background) > Color.red(background) + 40)
        assertEquals(Color.BLUE, partial.getPixel(900, 300))
        // The server is stopped only after both cards, since both use it.
        server.stop(0)
    }
}
