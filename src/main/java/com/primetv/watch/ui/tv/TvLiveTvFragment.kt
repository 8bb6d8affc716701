/*
 * Builds the screen from the view model. The package list is filled once; the channel list follows
 * the view model's channels, except in favorites mode, where it shows the favorite ids found
 * across all packages. Row clicks, long clicks and keys go to callback objects that hold this
 * fragment, and focus moves through TvFocusEngine. The binding and the player exist only between
 * onCreateView and onDestroyView.
 */
package com.primetv.watch.ui.tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager

import app.tv.callbacks.TvFocusEngine
import app.tv.callbacks.TvLiveTvLambda
import app.tv.callbacks.TvLiveTvRunnable

import com.primetv.watch.data.model.Channel
import com.primetv.watch.data.model.ChannelPackage
import com.primetv.watcr.databinding.FragmentTvLiveTvBinding

import util.PrefsUtils

/**
 * The live-TV screen: the package and channel lists over an ExoPlayer. In fullscreen the lists
 * hide, and a D-pad key on the player shows them for a few seconds.
 */
class TvLiveTvFragment : Fragment() {

    /**
     * Null before onCreateView and after onDestroyView, so methods that may run from posted work
     * reach views only through safe calls.
     */
    var binding: FragmentTvLiveTvBinding? = null
    lateinit var focusEngine: TvFocusEngine
    val viewModel: TvLiveTvViewModel by viewModels()
    /**
     * The adapter is built with the fragment, not the view, so it keeps its current list across
     * view rebuilds. Channel rows use the whole Channel as their key, while package rows pass only
     * their id.
     */
    val channelsAdapter = TvRowsAdapter<Channel>(
        { it.name }, { it }, TvLiveTvLambda(this, 4), TvLiveTvLambda(this, 0), TvLiveTvLambda(this, 2),
    )

    var currentChannel: Channel? = null
    var isFavoritesMode = false
    var lastClickedChannelId: String? = null
    var lastClickTime = 0L
    val doubleClickInterval = 500L
    var isPlayerReady = false
    var qualityContainer: LinearLayout? = null
    var qualityScrollView: HorizontalScrollView? = null

    private var player: ExoPlayer? = null
    private var isFullscreen = false
    /**
     * A single instance is kept so removeCallbacks can cancel the pending hide before a new one is
     * posted.
     */
    private val hideOverlayRunnable = TvLiveTvRunnable(this, 0)
    private val overlayTimeout = 5000L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTvLiveTvBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = binding!!
        focusEngine = TvFocusEngine(binding.channelsList, binding.packagesList, binding.playerView)

        binding.packagesList.layoutManager = LinearLayoutManager(requireContext())
        // Package rows have no long-click action. Their list is submitted once because packages
        // are read only when the view model is created.
        binding.packagesList.adapter = TvRowsAdapter<ChannelPackage>(
            { it.name }, { it.id }, TvLiveTvLambda(this, 3), null, TvLiveTvLambda(this, 1),
        ).apply { submitList(viewModel.packages) }
        binding.packagesList.post(TvLiveTvRunnable(this, 2))
        binding.channelsList.layoutManager = LinearLayoutManager(requireContext())
        binding.channelsList.adapter = channelsAdapter
        // In favorites mode the observer ignores new channel lists so the favorites view is not
        // overwritten; exitFavoritesMode resubmits the latest value instead.
        viewModel.channels.observe(viewLifecycleOwner) { if (!isFavoritesMode) channelsAdapter.submitList(it) }

        binding.favoritesButton.setOnClickListener {
            // The flag has to be set first, because refreshFavorites does nothing outside
            // favorites mode.
            isFavoritesMode = true
            refreshFavorites()
        }

        player = ExoPlayer.Builder(requireContext()).build().apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    isPlayerReady = playbackState == Player.STATE_READY
                    if (isPlayerReady) view.post(TvLiveTvRunnable(this@TvLiveTvFragment, 3))
                }
            })
        }
        binding.playerView.player = player
        binding.playerView.post(TvLiveTvRunnable(this, 4))
        // KEYCODE_DPAD_UP through KEYCODE_DPAD_CENTER are the consecutive codes 19 to 23, which
        // cover the four arrows and center.
        binding.playerView.setOnKeyListener { _, keyCode, event ->
            val isDpadKey = keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER
            val showsOverlay = isFullscreen && isDpadKey && event.action == KeyEvent.ACTION_DOWN
            if (showsOverlay) {
                binding.listsPanel.visibility = View.VISIBLE
                view.post(TvLiveTvRunnable(this, 1))
                // Removing the pending hide makes every press restart the window. For example, a
                // press 3 s after the previous one moves the hide from 5 s to 8 s.
                view.removeCallbacks(hideOverlayRunnable)
                view.postDelayed(hideOverlayRunnable, overlayTimeout)
            }
            showsOverlay
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player?.release()
        player = null
        binding = null
    }

    fun playChannel(channel: Channel) {
        currentChannel = channel
        // Readiness is cleared and the loading view shown before the new item is prepared, so a
        // ready state left from the previous channel can't count for this one.
        isPlayerReady = false
        binding?.loadingView?.visibility = View.VISIBLE
        player?.run {
            setMediaItem(MediaItem.fromUri(channel.streamUrl))
            prepare()
            play()
        }
    }

    fun enterFullscreen() {
        // The flag must be set before the call, since hideOverlay acts only in fullscreen.
        isFullscreen = true
        hideOverlay()
    }

    fun hideOverlay() {
        if (isFullscreen) {
            binding?.listsPanel?.visibility = View.GONE
            binding?.playerView?.requestFocus()
        }
    }

    fun refreshFavorites() {
        if (isFavoritesMode) {
            val favorites = PrefsUtils.getFavorites(requireContext())
            // Favorites are matched by id across every package, so a channel listed in two
            // packages appears twice. An empty favorites set gives an empty list.
            channelsAdapter.submitList(viewModel.packages.flatMap { it.channels }.filter { it.id in favorites })
        }
    }

    fun exitFavoritesMode() {
        isFavoritesMode = false
        channelsAdapter.submitList(viewModel.channels.value)
        binding?.root?.post(TvLiveTvRunnable(this, 5))
    }
}
