/*
 * Bundles several deferred UI actions for the live TV fragment into one Runnable, with kind
 * picking which one runs when posted. The actions are hiding the overlay, refocusing the playing
 * channel, focusing the package list, hiding the loading view, wiring the quality picker views,
 * and, for any other kind, resetting focus to packages. Several branches check fragment.binding
 * first, so a run that arrives after the view is gone does nothing.
 */
package app.tv.callbacks

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import androidx.media3.ui.R
import androidx.recyclerview.widget.LinearLayoutManager

import com.primetv.watch.ui.tv.TvLiveTvFragment

class TvLiveTvRunnable(
    private val fragment: TvLiveTvFragment,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                fragment.hideOverlay()
            }
            1 -> {
                // Scrolls to the playing channel, or to index 0 when nothing is playing or its id
                // is not in the list. For [A, B, C] with B playing the index is 1; for a missing
                // id, indexOfFirst gives −1, which takeIf turns into null and then 0.
                if (fragment.binding != null) {
                    val focusEngine = fragment.focusEngine
                    val id = fragment.currentChannel?.id
                    val adapter = fragment.channelsAdapter
                    focusEngine.currentSection = FocusSection.CHANNELS
                    val channelsView = focusEngine.channelsView
                    // Lets the channel rows take focus before the list itself does.
                    channelsView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    val index = id?.let { target ->
                        adapter.currentList.indexOfFirst { it.id == target }.takeIf { it != -1 }
                    } ?: 0
                    focusEngine.channelPosition = index
                    val layoutManager = channelsView.layoutManager as? LinearLayoutManager
                    if (layoutManager != null) {
                        layoutManager.scrollToPositionWithOffset(index, 0)
                        // Focus is applied in a posted runnable so it runs on a later main-thread
                        // turn, after the scroll request has had a chance to lay out the target
                        // row.
                        channelsView.post(FocusPositionRunnable(layoutManager, index, focusEngine, 0))
                    }
                }
            }
            2 -> {
                fragment.focusEngine.moveFocusTo(FocusSection.PACKAGES)
            }
            3 -> {
                // The loading view is hidden only once the player reports ready; otherwise this
                // run does nothing.
                if (fragment.isPlayerReady) {
                    fragment.binding?.loadingView?.setVisibility(View.GONE)
                }
            }
            4 -> {
                try {
                    val binding = fragment.binding
                    if (binding != null) {
                        // exo_controller comes from media3's resources, while the quality views
                        // come from the app's own. The quality scroll view starts hidden, and any
                        // exception during the lookups is swallowed.
                        val view = binding.playerView.findViewById<View>(R.id.exo_controller)
                        fragment.qualityContainer =
                            view?.findViewById<LinearLayout>(com.primetv.watcr.R.id.quality_container)
                        val scrollView =
                            view?.findViewById<HorizontalScrollView>(com.primetv.watcr.R.id.quality_scroll_view)
                        fragment.qualityScrollView = scrollView
                        scrollView?.setVisibility(View.GONE)
                    }
                } catch (_: Exception) {
                }
            }
            else -> {
                if (fragment.binding != null) {
                    val focusEngine = fragment.focusEngine
                    // Marks PACKAGES as the current section before moving focus there.
                    focusEngine.currentSection = FocusSection.PACKAGES
                    focusEngine.moveFocusTo(FocusSection.PACKAGES)
                }
            }
        }
    }
}
