/*
 * Implements several fragment callbacks as one function object, with kind choosing the behavior. 0
 * toggles a channel's favorite, 1 and 2 handle directional keys in the package and channel lists,
 * 3 reacts to a package pick, and any other kind handles a channel click. The argument is cast to
 * Channel, Int or String to match the kind, and a wrong type throws ClassCastException. Kinds 1
 * and 2 return a Boolean telling whether the key was consumed; the others return Unit.
 */
package app.tv.callbacks

import android.os.SystemClock
import android.view.View
import android.widget.Toast

import com.primetv.watch.data.model.Channel
import com.primetv.watch.ui.tv.TvLiveTvFragment

import util.PrefsUtils

class TvLiveTvLambda(
    private val fragment: TvLiveTvFragment,
    private val kind: Int,
) : (Any?) -> Any {

    override fun invoke(p1: Any?): Any = when (kind) {
        0 -> {
            val channel = p1 as Channel
            // A channel with a null id is ignored. Otherwise, membership in the saved favorites
            // decides add versus remove, and the list is refreshed afterward.
            channel.id?.let { id ->
                if (PrefsUtils.getFavorites(fragment.requireContext()).contains(id)) {
                    PrefsUtils.removeFavorite(fragment.requireContext(), id)
                    Toast.makeText(fragment.requireContext(), "Removed from Favorites", Toast.LENGTH_SHORT).show()
                } else {
                    PrefsUtils.addFavorite(fragment.requireContext(), id)
                    Toast.makeText(fragment.requireContext(), "Added to Favorites", Toast.LENGTH_SHORT).show()
                }
                fragment.refreshFavorites()
            }
            Unit
        }
        1 -> {
            val direction = p1 as Int
            var consumed = false
            if (direction == View.FOCUS_RIGHT) {
                fragment.focusEngine.rememberPackageFocus()
                // Remembers the package row and marks PACKAGES as the current section before
                // moving focus to CHANNELS; only FOCUS_RIGHT is consumed, and any other direction
                // returns false.
                fragment.focusEngine.currentSection = FocusSection.PACKAGES
                fragment.focusEngine.moveFocusTo(FocusSection.CHANNELS)
                consumed = true
            }
            consumed
        }
        2 -> {
            val direction = p1 as Int
            // Left goes back to packages and right on to the player, each after remembering the
            // channel row; other directions return false and are not consumed.
            when (direction) {
                View.FOCUS_LEFT -> {
                    fragment.focusEngine.rememberChannelFocus()
                    fragment.focusEngine.currentSection = FocusSection.CHANNELS
                    fragment.focusEngine.moveFocusTo(FocusSection.PACKAGES)
                    true
                }
                View.FOCUS_RIGHT -> {
                    fragment.focusEngine.rememberChannelFocus()
                    fragment.focusEngine.currentSection = FocusSection.CHANNELS
                    fragment.focusEngine.moveFocusTo(FocusSection.PLAYER)
                    true
                }
                else -> false
            }
        }
        3 -> {
            val packageId = p1 as String
            // Picking a package leaves favorites mode first, and the channel position is reset to
            // 0 before the new package is selected.
            if (fragment.isFavoritesMode) {
                fragment.isFavoritesMode = false
                fragment.exitFavoritesMode()
            }
            fragment.focusEngine.channelPosition = 0
            fragment.viewModel.selectPackage(packageId)
            Unit
        }
        else -> {
            val channel = p1 as Channel
            val uptime = SystemClock.elapsedRealtime()
            val currentPlaying = fragment.currentChannel
            val sameChannel = currentPlaying?.id == channel.id
            // A click goes fullscreen when its channel is already playing, or when it repeats the
            // last clicked id within doubleClickInterval. For example, with a 500 ms interval, a
            // second click on the same id 300 ms later fails the debounce and enters fullscreen
            // instead of playing.
            val debouncePassed = channel.id != fragment.lastClickedChannelId ||
                (uptime - fragment.lastClickTime) >= fragment.doubleClickInterval
            if (sameChannel || !debouncePassed) {
                fragment.enterFullscreen()
            } else {
                fragment.playChannel(channel)
            }
            // The click is recorded only after the decision, so the next click is compared with
            // this one; elapsedRealtime is monotonic, so clock changes do not affect the interval.
            fragment.lastClickedChannelId = channel.id
            fragment.lastClickTime = uptime
            Unit
        }
    }
}
