/*
 * Runs after a list has been scrolled, so the target row has a chance to be laid out first. If the
 * layout manager still has no view at that position, focusing the list keeps focus inside the
 * intended list.
 */
package app.tv.callbacks

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Focuses the laid-out row at `position`, or the list itself when that row is not there. Kind 0 is
 * the channel list; any other kind is the package list.
 */
class FocusPositionRunnable(
    private val layoutManager: LinearLayoutManager,
    private val position: Int,
    private val focusEngine: TvFocusEngine,
    private val kind: Int,
) : Runnable {

    override fun run() {
        val list = if (kind == 0) focusEngine.channelsView else focusEngine.packagesView
        (layoutManager.findViewByPosition(position) ?: list).requestFocus()
    }
}
