package com.example.commoncodelibrary.activities

import S.B_2
import S.t_2
import S.z_2
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.A0_2
import androidx.core.view.Z0_2
import androidx.core.view.m0_2
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.commoncodelibrary.R.string as StringResources
import com.example.commoncodelibrary.R.style as StyleRes
import com.example.commoncodelibrary.databinding.TutorialBinding
import com.example.commoncodelibrary.utils.DispatcherProvider
import com.example.commoncodelibrary.utils.NetworkUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m0.n_2

class TutorialActivity : AppCompatActivity() {

    /**
     * Both flags are written from the connectivity callback thread and read on the main thread.
     */
    @Volatile
    private var playerStarted = false
    @Volatile
    private var videoLoadRequested = false

    private var player: ExoPlayer? = null
    private var playWhenReady = true
    private var mediaItemIndex = 0
    private var playbackPosition = 0L
    var videoId: String? = null
        private set
    lateinit var binding: TutorialBinding
    private lateinit var connectivityManager: ConnectivityManager
    private val playerListener = object : B_2.d_2 {
        override fun W(error: z_2) {
            super.W(error)
            binding.errorText.visibility = View.VISIBLE
            binding.playerView.visibility = View.GONE
            // Without Wi-Fi internet the message asks for a network. Otherwise it reports a
            // loading error.
            binding.errorText.text = if (!NetworkUtils.isWifiInternetAvailable(this@TutorialActivity))
                resources.getString(StringResources.please_turn_on_network)
            else resources.getString(StringResources.error_localing_video)
        }

        override fun L(playbackState: Int) {
            when (playbackState) {
                // ready
                3 -> {
                    binding.errorText.visibility = View.GONE
                }
                // ended
                4 -> finish()
            }
        }
    }

    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finish()
        }
    }

    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            runOnUiThread { showPlayerView() }

            // The first available network after an offline launch builds the player. Later ones
            // only restart it.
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
            pausePlayback()
        }

        private fun showPlayerView() {
            binding.errorText.visibility = View.GONE
            binding.playerView.visibility = View.VISIBLE
        }
    }

    private fun initializePlayer() {
        videoLoadRequested = true
        lifecycleScope.launch(DispatcherProvider.mainDispatcher) {
            val mediaSourceFactory = n_2(this@TutorialActivity).apply {
                f0(G().q0())
            }

            // A missing VIDEO_ID becomes the text "null" through toString.
            val mediaItem = async { t_2.b(videoId.toString()) }

            withContext(DispatcherProvider.ioDispatcher) {
                player = ExoPlayer.b_2(this@TutorialActivity)
                    .g(mediaSourceFactory)
                    .f()
                    .apply {

                        y(mediaItem.await())

                        j(0, 0L)
                        B(playerListener)
                        E(playWhenReady)
                        f()

                    }
                binding.playerView.setPlayer(player)
                playerStarted = true
            }
        }
    }

    /**
     * Cleared before the UI-thread block runs, so a following startPlayback is not skipped.
     * playWhenReady is forced false, and startPlayback passes that value on.
     */
    private fun pausePlayback() {
        playerStarted = false
        runOnUiThread {
            player?.apply {
                playbackPosition = f0()
                this@TutorialActivity.playWhenReady = false
                b()
            }
        }
    }

    private fun startPlayback() {
        runOnUiThread {
            // Checked again on the UI thread because onResume and onAvailable can both call this.
            // Only the first call proceeds.
            if (!playerStarted) {
                playerStarted = true
                player?.apply {
                    j(mediaItemIndex, playbackPosition)
                    E(playWhenReady)
                    g()
                }
            }
        }
    }

    /**
     * Saves position, index and the play flag before release. Nulling the reference turns later
     * pause and start calls into no-ops.
     */
    private fun releasePlayer() {
        player?.apply {
            playbackPosition = f0()
            mediaItemIndex = O()
            playWhenReady = l()
            z(playerListener)
            b()
            stop()
            release()
        }
        player = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must precede super.onCreate for the theme to apply to this window.
        setTheme(StyleRes.AppTheme_BlackBackgroundColorTheme)
        super.onCreate(savedInstanceState)
        binding = TutorialBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        videoId = intent.getStringExtra("VIDEO_ID")

        binding.backButton.setOnClickListener { finish() }

        // Offline at launch, the error stays visible until the network callback reports a network.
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
        // Paired with registration in onResume, so network events arrive only while the screen is
        // resumed.
        connectivityManager.unregisterNetworkCallback(networkCallback)
        pausePlayback()
    }

    override fun onResume() {
        super.onResume()
        if (NetworkUtils.isWifiInternetAvailable(this)) {
            startPlayback()
        }
        configureWindow()
        registerNetworkCallback()
    }

    private fun configureWindow() {
        m0_2.b(window, false)
        val insetsController = Z0_2(window, binding.playerView)
        with(insetsController) {
            a(A0_2.m_2.d())
            // show transient bars by swipe
            d(2)
        }
    }

    private fun registerNetworkCallback() {
        // Only networks with validated internet access reach onAvailable and onLost.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }
}
