/*
 * Plays the video whose URI arrives in the "VIDEO_ID" intent extra in a full-screen media3
 * ExoPlayer, and pauses or resumes it as the network comes and goes. onCreate builds the player
 * only when NetworkUtils.isWifiInternetAvailable returns true; otherwise error text takes the
 * place of the player view. onResume hides the system bars and registers a callback for validated
 * internet, and onPause unregisters it, so network events arrive only while the screen is in the
 * foreground. Two volatile flags are shared between the callback thread and the UI thread, and the
 * saved position, item index and play-when-ready are reapplied whenever playback restarts.
 */
package com.example.commoncodelibrary.activities

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.commoncodelibrary.R.string as StringResources
import com.example.commoncodelibrary.R.style as StyleRes
import com.example.commoncodelibrary.databinding.TutorialBinding
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import com.example.commoncodelibrary.utils.NetworkUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TutorialActivity : AppCompatActivity() {

    @Volatile
    private var playerStarted = false
    /**
     * Set before the player build is launched, so a later onAvailable resumes the existing player
     * instead of building a second one.
     */
    @Volatile
    private var videoLoadRequested = false

    /**
     * Null until the coroutine in initializePlayer finishes building it, and null again after
     * releasePlayer; every use goes through ?. for that reason.
     */
    private var player: ExoPlayer? = null
    private var playWhenReady = true
    private var mediaItemIndex = 0
    private var playbackPosition = 0L
    var videoId: String? = null
        private set
    lateinit var binding: TutorialBinding
    private lateinit var connectivityManager: ConnectivityManager
    private val playerListener = object : Player.Listener {
        // Any playback error swaps the player view for error text. The message is
        // please_turn_on_network when the wifi check fails, and error_localing_video otherwise.
        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            binding.errorText.visibility = View.VISIBLE
            binding.playerView.visibility = View.GONE
            binding.errorText.text = if (!NetworkUtils.isWifiInternetAvailable(this@TutorialActivity))
                resources.getString(StringResources.please_turn_on_network)
            else resources.getString(StringResources.error_localing_video)
        }

        // STATE_READY clears any earlier error text, and STATE_ENDED closes the screen once the
        // video has played through.
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // ready
                Player.STATE_READY -> {
                    binding.errorText.visibility = View.GONE
                }
                // ended
                Player.STATE_ENDED -> finish()
            }
        }
    }

    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finish()
        }
    }

    /**
     * ConnectivityManager calls these methods off the main thread, so view changes go through
     * runOnUiThread.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            runOnUiThread { showPlayerView() }

            // If a player was requested but is not running, for example after onLost paused it,
            // playback resumes. If no player was ever requested because onCreate saw no wifi, it
            // is built now.
            if (videoLoadRequested) {
                if (!playerStarted) {
                    startPlayback()
                }
            } else {
                initializePlayer()
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // Losing the network pauses playback and saves the position, so startPlayback can
            // later seek back to it.
            pausePlayback()
        }

        private fun showPlayerView() {
            binding.errorText.visibility = View.GONE
            binding.playerView.visibility = View.VISIBLE
        }
    }

    private fun initializePlayer() {
        videoLoadRequested = true
        // The media source factory and the media item are made on the IO dispatcher. The ExoPlayer
        // itself is built on the main dispatcher, tying it to the main thread where pause, play
        // and release are later called.
        lifecycleScope.launch(DispatcherProvider.ioDispatcher) {
            val mediaSourceFactory = DefaultMediaSourceFactory(this@TutorialActivity)

            val mediaItem = async { MediaItem.fromUri(videoId.toString()) }

            withContext(DispatcherProvider.mainDispatcher) {
                player = ExoPlayer.Builder(this@TutorialActivity)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build()
                    .apply {

                        setMediaItem(mediaItem.await())

                        // A newly built player always starts at item 0, position 0, not at any
                        // saved position.
                        seekTo(0, 0L)
                        addListener(playerListener)
                        // If playWhenReady is false because of an earlier pause, the player
                        // prepares without starting.
                        setPlayWhenReady(this@TutorialActivity.playWhenReady)
                        prepare()

                    }
                binding.playerView.setPlayer(player)
                playerStarted = true
            }
        }
    }

    private fun pausePlayback() {
        // Cleared at once rather than inside the UI post, so an onAvailable that arrives in the
        // meantime already sees the player as stopped.
        playerStarted = false
        runOnUiThread {
            player?.apply {
                playbackPosition = currentPosition
                this@TutorialActivity.playWhenReady = false
                pause()
            }
        }
    }

    private fun startPlayback() {
        runOnUiThread {
            // Checked again on the UI thread, so if two starts are posted, only the first one runs
            // the body.
            if (!playerStarted) {
                playerStarted = true
                player?.apply {
                    // Seeks back to the position that pausePlayback or releasePlayer saved.
                    seekTo(mediaItemIndex, playbackPosition)
                    setPlayWhenReady(this@TutorialActivity.playWhenReady)
                    play()
                }
            }
        }
    }

    private fun releasePlayer() {
        player?.apply {
            playbackPosition = currentPosition
            mediaItemIndex = currentMediaItemIndex
            // Inside apply, the unqualified playWhenReady is the player's own, so this copies the
            // player's value into the activity field.
            this@TutorialActivity.playWhenReady = playWhenReady
            removeListener(playerListener)
            pause()
            stop()
            release()
        }
        // Cleared so that any later ?. call on the player does nothing.
        player = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate for it to apply to the inflated views.
        setTheme(StyleRes.AppTheme_BlackBackgroundColorTheme)
        super.onCreate(savedInstanceState)
        binding = TutorialBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        videoId = intent.getStringExtra("VIDEO_ID")

        binding.backButton.setOnClickListener { finish() }

        // Without wifi no player is built here; the network callback's onAvailable builds it once
        // a validated network appears.
        if (NetworkUtils.isWifiInternetAvailable(this)) {
            initializePlayer()
        } else {
            binding.errorText.text = resources.getString(StringResources.please_turn_on_network)
            binding.errorText.visibility = View.VISIBLE
            binding.playerView.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the callback is registered exactly once per
        // foreground period.
        connectivityManager.unregisterNetworkCallback(networkCallback)
        pausePlayback()
    }

    override fun onResume() {
        super.onResume()
        // If the player is still being built, this only sets playerStarted; the built player then
        // starts on its own through prepare and playWhenReady.
        if (NetworkUtils.isWifiInternetAvailable(this)) {
            startPlayback()
        }
        configureWindow()
        registerNetworkCallback()
    }

    private fun configureWindow() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Hides the status and navigation bars. A swipe brings them back only briefly, so the
        // video stays full screen.
        val insetsController = WindowInsetsControllerCompat(window, binding.playerView)
        with(insetsController) {
            hide(WindowInsetsCompat.Type.systemBars())
            // show transient bars by swipe
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun registerNetworkCallback() {
        // INTERNET together with VALIDATED means onAvailable fires only for networks the system
        // has confirmed can reach the internet, whatever their transport.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }
}
