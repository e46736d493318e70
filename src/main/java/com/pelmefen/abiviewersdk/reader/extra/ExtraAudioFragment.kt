/*
 * Plays one audio item, supplied by the activity-scoped ExtraPlayerViewModel, through ExoPlayer
 * with a control bar that never hides. After the view is created it builds a PlayerControlView and
 * asks the view model for audio data. Each URI emitted by audioUriLiveData swaps the layout
 * placeholder for the controller, then builds, prepares and attaches a fresh player. The player is
 * paused in onPause, released in onStop above API 23 and in onDestroy, and stays null between a
 * release and the next emission.
 */
package com.pelmefen.abiviewersdk.reader.extra

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.activityViewModels

import com.pelmefen.abiviewersdk.databinding.AbiFragmentExtraAudioBinding
import com.pelmefen.abiviewersdk.sdk.reader.viewModels.ExtraPlayerViewModel
import com.pelmefen.abiviewersdk.ui.BaseFragment
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * Fragment to display a exoplayer audio content
 */
class ExtraAudioFragment : BaseFragment<AbiFragmentExtraAudioBinding>() {

    /**
     * A instance of ViewModel for player.
     */
    private val viewModel: ExtraPlayerViewModel by activityViewModels()
    /**
     * Null until the first URI is observed and after every release, so every use goes through a
     * safe call.
     */
    private var player: ExoPlayer? = null
    private var controller: PlayerControlView? = null

    override fun inflateBinding(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        attachToRoot: Boolean
    ): AbiFragmentExtraAudioBinding {
        // The attachToRoot argument is not used; the view is always inflated unattached.
        return AbiFragmentExtraAudioBinding.inflate(inflater, parent, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hide action bar while the player is showing
        actionBar?.hide()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built before the load is requested because setupExoplayer places and binds it when a URI
        // is observed.
        controller = PlayerControlView(requireActivity())
        // Fetch audio from viewModel
        viewModel.getAudioData(requireContext())
    }

    override fun setupObservers() {
        // Tied to viewLifecycleOwner, so delivery stops with the view; every emitted value, null
        // included, reruns setupExoplayer.
        viewModel.audioUriLiveData.observe(viewLifecycleOwner) { audioUri ->
            // Setup Exoplayer
            setupExoplayer(audioUri)
        }
    }

    /**
     * Bind Audio Uri to exo-player
     */
    private fun setupExoplayer(audioUri: Uri?) {

        // Copies the placeholder's layout params so the controller takes its exact size and
        // placement.
        controller?.layoutParams = binding.exoControllerPlaceholder.layoutParams

        val parent = binding.exoControllerPlaceholder.parent as? ViewGroup
        // On a later emission the placeholder is already detached, so parent is null and the swap
        // is skipped, leaving the controller in place.
        val index = parent?.indexOfChild(binding.exoControllerPlaceholder)
        parent?.let {
            it.removeView(binding.exoControllerPlaceholder)
            // index was read before the removal, so the controller lands at the placeholder's
            // former position.
            index?.let { index ->
                it.addView(controller, index)
            }
        }

        val bandwidthMeter = DefaultBandwidthMeter.Builder(requireContext()).build()
        val loadControl: LoadControl = DefaultLoadControl()
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector: TrackSelector = DefaultTrackSelector(requireContext(), trackSelectionFactory)
        // A URI emitted again gets a new player, so the one built for the last URI is released.
        releasePlayer()
        player = ExoPlayer.Builder(requireContext())
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter).build()
        // Stays null when audioUri is null; the new player is then built but never given media or
        // prepared.
        var mediaSource: MediaSource? = null
        // Requests carry a user agent built from the "extraplayer.audio" name, and the same
        // bandwidth meter the player uses receives transfer events.
        val dataSourceFactory: DataSource.Factory =
            DefaultDataSourceFactory(
                requireActivity(), Util.getUserAgent(
                    requireActivity(),
                    "extraplayer.audio"
                ), bandwidthMeter
            )

        audioUri?.let {
            mediaSource = ProgressiveMediaSource
                .Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(it))
        }
        // Set before prepare so playback starts as soon as the source is ready.
        player?.playWhenReady = true

        mediaSource?.let {
            player?.setMediaSource(it)
            player?.prepare()
        }

        // Keep the controller always visible
        controller?.setShowTimeoutMs(-1)
        controller?.show()
        // Binding the new player last moves the controller off the one released above.
        controller?.player = player
    }

    override fun onPause() {
        super.onPause()
        // Only pauses; the player stays allocated until onStop or onDestroy.
        player?.playWhenReady = false
    }

    override fun onStop() {
        super.onStop()
        // Above API 23 the player is freed here; on 23 and below it lives until onDestroy. No
        // callback in this fragment rebuilds it afterwards.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Repeating the release after onStop has no effect because player is already null.
        releasePlayer()
    }

    /**
     * Release player instance to free system resources.
     */
    private fun releasePlayer() {
        // Clearing the field after release keeps later calls from touching a released player.
        player?.release()
        player = null
    }

    companion object {

        /**
         * Instance of Fragment
         */
        fun newInstance() = ExtraAudioFragment()
    }
}
