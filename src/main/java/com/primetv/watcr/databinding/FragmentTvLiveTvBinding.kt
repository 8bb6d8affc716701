/*
 * Looks up the live-TV layout's views by id once, at inflation, and holds them as typed fields.
 * Its private constructor makes inflate the only way to build one.
 */
package com.primetv.watcr.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

import com.primetv.watcr.R

class FragmentTvLiveTvBinding private constructor(
    val root: FrameLayout,
    val playerView: PlayerView,
    val loadingView: ProgressBar,
    val listsPanel: LinearLayout,
    val favoritesButton: Button,
    val packagesList: RecyclerView,
    val channelsList: RecyclerView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentTvLiveTvBinding {
            // The cast throws if the layout's root is not a FrameLayout. With attachToParent true,
            // inflate returns the parent rather than the layout root, so callers pass false.
            val root = inflater.inflate(R.layout.fragment_tv_live_tv, parent, attachToParent) as FrameLayout
            return FragmentTvLiveTvBinding(
                root,
                root.findViewById(R.id.player_view),
                root.findViewById(R.id.loading_view),
                root.findViewById(R.id.lists_panel),
                root.findViewById(R.id.favorites_button),
                root.findViewById(R.id.packages_list),
                root.findViewById(R.id.channels_list),
            )
        }
    }
}
