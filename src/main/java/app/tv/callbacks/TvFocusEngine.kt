/*
 * Callers save the focused row with the remember methods before focus leaves a list. moveFocusTo
 * then records the section, scrolls the target list to the saved row, and posts a
 * FocusPositionRunnable that focuses the row after layout. The player needs no scrolling and is
 * focused at once. currentSection and channelPosition are public and can be read or set from
 * outside.
 */
package app.tv.callbacks

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Moves D-pad focus between the package list, the channel list and the player,
 * and remembers the row last focused in each list.
 */
class TvFocusEngine(
    val channelsView: RecyclerView,
    val packagesView: RecyclerView,
    private val playerView: View,
) {
    var currentSection = FocusSection.PACKAGES
    var channelPosition = 0
    private var packagePosition = 0

    fun rememberPackageFocus() {
        // When nothing in the list has focus, the saved position stays as it was.
        packagesView.focusedChild?.let { packagePosition = packagesView.getChildAdapterPosition(it) }
    }

    fun rememberChannelFocus() {
        channelsView.focusedChild?.let { channelPosition = channelsView.getChildAdapterPosition(it) }
    }

    fun moveFocusTo(section: FocusSection) {
        currentSection = section
        when (section) {
            FocusSection.PACKAGES -> focusRow(packagesView, packagePosition, 1)
            FocusSection.CHANNELS -> focusRow(channelsView, channelPosition, 0)
            FocusSection.PLAYER -> playerView.requestFocus()
        }
    }

    private fun focusRow(list: RecyclerView, position: Int, kind: Int) {
        val layoutManager = list.layoutManager as LinearLayoutManager
        // Offset 0 puts the saved row at the top edge, so the posted runnable can usually find its
        // view after the next layout.
        layoutManager.scrollToPositionWithOffset(position, 0)
        list.post(FocusPositionRunnable(layoutManager, position, this, kind))
    }
}
