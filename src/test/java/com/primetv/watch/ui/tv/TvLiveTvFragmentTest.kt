/*
 * Exercises the live-TV screen through real clicks, long clicks and key events on a fully set-up
 * MainActivity, then polls with waitUntil for focus and list changes that arrive through posted
 * work. The expected ids and names come from the shipped channels.json. JUnit creates a new
 * instance for each test, so every test starts with a fresh activity.
 */
package com.primetv.watch.ui.tv

import android.view.KeyEvent
import android.view.View

import com.primetv.watch.MainActivity
import com.primetv.watch.data.model.Channel
import com.primetv.watch.serve
import com.primetv.watch.url
import com.primetv.watch.waitUntil

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

import util.PrefsUtils

@RunWith(RobolectricTestRunner::class)
class TvLiveTvFragmentTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val fragment = activity.supportFragmentManager.fragments.first { it is TvLiveTvFragment } as TvLiveTvFragment
    private val binding = fragment.binding!!

    /**
     * findViewHolderForAdapterPosition gives null for rows that are not laid out, so these helpers
     * fail for rows off screen.
     */
    private fun packageRow(position: Int) = binding.packagesList.findViewHolderForAdapterPosition(position)!!.itemView
    private fun channelRow(position: Int) = binding.channelsList.findViewHolderForAdapterPosition(position)!!.itemView
    private fun channelIds() = fragment.channelsAdapter.currentList.map { it.id }
    /**
     * Only a key-down event is sent, and the result says whether some listener consumed it.
     */
    private fun key(view: View, keyCode: Int) = view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    @Test
    fun choosingAPackageLeavesFavoritesAndShowsItsChannels() {
        binding.favoritesButton.performClick()
        // A nonzero saved channel row lets the test show that choosing a package resets it to 0.
        fragment.focusEngine.channelPosition = 1
        packageRow(1).performClick()
        waitUntil { channelIds() == listOf("sports-1", "sports-2", "sports-3") }
        assertFalse(fragment.isFavoritesMode)
        assertEquals(0, fragment.focusEngine.channelPosition)
    }

    @Test
    fun clickPlaysAChannelAndASecondClickEntersFullscreen() {
        channelRow(1).performClick()
        assertEquals("news-2", fragment.currentChannel?.id)
        assertEquals(View.VISIBLE, binding.listsPanel.visibility)
        channelRow(1).performClick()
        assertEquals(View.GONE, binding.listsPanel.visibility)
        assertTrue(binding.playerView.hasFocus())
    }

    @Test
    fun longPressTogglesAFavoriteAndTheFavoritesViewFollows() {
        channelRow(1).performLongClick()
        // Favorites are stored in SharedPreferences, so the toggle is checked through PrefsUtils
        // rather than through the adapter.
        assertEquals(setOf("news-2"), PrefsUtils.getFavorites(activity))
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast())
        binding.favoritesButton.performClick()
        waitUntil { channelIds() == listOf("news-2") }
        channelRow(0).performLongClick()
        assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast())
        waitUntil { channelIds().isEmpty() }
        fragment.exitFavoritesMode()
        // Leaving favorites restores the selected package's channels and, through posted work,
        // moves focus to the first package row.
        waitUntil { channelIds() == listOf("news-1", "news-2") && packageRow(0).hasFocus() }
    }

    @Test
    fun dpadMovesFocusBetweenPackagesChannelsAndPlayer() {
        waitUntil { packageRow(0).hasFocus() }
        assertTrue(key(packageRow(0), KeyEvent.KEYCODE_DPAD_RIGHT))
        waitUntil { channelRow(0).hasFocus() }
        assertTrue(key(channelRow(0), KeyEvent.KEYCODE_DPAD_LEFT))
        waitUntil { packageRow(0).hasFocus() }
        // Focus is placed by hand because the LEFT key above moved it to the packages.
        channelRow(0).requestFocus()
        assertTrue(key(channelRow(0), KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(binding.playerView.hasFocus())
    }

    @Test
    fun keyInFullscreenShowsTheListsAtThePlayingChannelUntilTheyHide() {
        channelRow(1).performClick()
        fragment.enterFullscreen()
        // CENTER is inside the player listener's key range, and the listener returns true only in
        // fullscreen.
        assertTrue(key(binding.playerView, KeyEvent.KEYCODE_DPAD_CENTER))
        waitUntil { channelRow(1).hasFocus() }
        assertEquals(View.VISIBLE, binding.listsPanel.visibility)
        // The hide is a delayed post, so waitUntil has to advance the Looper clock past the
        // five-second timeout.
        waitUntil { binding.listsPanel.visibility == View.GONE }
    }

    @Test
    fun loadingShowsUntilThePlayerIsReady() {
        // One second of 8 kHz 16-bit mono silence as a WAV file.
        val wav = ByteBuffer.allocate(16044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(16036)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(16000).array()
        // A real, tiny audio file lets ExoPlayer reach STATE_READY, and that is what the loading
        // view waits for.
        val server = serve { 200 to wav }
        fragment.playChannel(Channel("tone", "Tone", server.url("/tone.wav")))
        assertEquals(View.VISIBLE, binding.loadingView.visibility)
        waitUntil { binding.loadingView.visibility == View.GONE }
        server.stop(0)
    }

    @Test
    fun qualityRowIsFoundInTheControllerAndStartsHidden() {
        // qualityScrollView is filled in after the view is created, so the test polls for it.
        waitUntil { fragment.qualityScrollView != null }
        assertEquals(View.GONE, fragment.qualityScrollView!!.visibility)
        assertTrue(fragment.qualityContainer!!.parent === fragment.qualityScrollView)
    }
}
