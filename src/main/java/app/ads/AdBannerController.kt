package app.ads

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.utils.AdImageView
import com.example.commoncodelibrary.utils.AdsRepository.INSTANCE as AdsRepository
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import app.ads.AppState.INSTANCE as AppState
import com.example.commoncodelibrary.utils.NetworkUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.galdara.R
import com.galdara.screens.NavigationDrawer
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Shows an AdMob banner inside the ad container.
 *
 *   - Only shown when the user has NOT purchased premium AND does NOT have active ad-free time.
 *   - If AdMob fails to load, a randomly picked house ad image is shown instead
 *     (android ads on WiFi, windows ads otherwise) and loading is retried after 55 seconds.
 *   - cancelJobs() cancels all pending coroutines; release() destroys the AdView.
 */
class AdBannerController(
    private val adView: AdView,
    private val imgAds: AdImageView,
    private val llAds: LinearLayout,
    private val context: Context
) : CoroutineScope {

    private val scope = CoroutineScope(DispatcherProvider.ioDispatcher + SupervisorJob())
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    private val androidAds = AdsRepository.getAdsList(8, arrayListOf(4, 5, 6, 3))
    private val windowsAds = AdsRepository.getWindowsAds()
    private var adLoaded = false
    private val adRequest: AdRequest
    // Scope for the delayed reload jobs; cancelJobs() cancels its jobs.
    private val loadScope = CoroutineScope(DispatcherProvider.ioDispatcher + SupervisorJob())

    init {
        adRequest = AdRequest.Builder().build()
    }

    private fun isViewAttached(view: AdView?): Boolean {
        return view?.parent != null
    }

    private var adListener: AdListener? = null

    private fun scheduleAdLoad() {
        launch {
            try {
                if (!adLoaded && isViewAttached(adView)) {
                    withContext(DispatcherProvider.mainDispatcher) {
                        adListener = object : AdListener() {
                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                adLoaded = false
                                adView.visibility = View.GONE
                                if (NetworkUtils.isWifiInternetAvailable(context)) {
                                    showAndroidBanner()
                                } else {
                                    showWindowsBanner()
                                }
                                // Retry loading after 55 seconds.
                                loadScope.launch {
                                    delay(55L * 1000L)
                                    cancel()
                                    scheduleAdLoad()
                                }
                            }

                            override fun onAdLoaded() {
                                adLoaded = true
                                adView.visibility = View.VISIBLE
                                // Hide the image ad now that AdMob replaced it.
                                imgAds.visibility = View.GONE
                            }
                        }
                        adListener?.let { adView.adListener = it }
                        adView.loadAd(adRequest)
                    }
                }
            } catch (e: Exception) {
                Log.e("TAG", "Error in showAds: ${e.localizedMessage}", e)
            }
        }
    }

    private fun showAndroidBanner() {
        imgAds.visibility = View.VISIBLE
        val pos = SecureRandom().nextInt(androidAds.size)
        Glide.with(context).load(androidAds[pos].bannerImageId).into(imgAds)
        imgAds.setOnClickListener { onAndroidAdClicked(pos, it) }
    }

    private fun onAndroidAdClicked(pos: Int, view: View) {
        try {
            // Ad id 8 opens the in-app upgrade screen.
            if (androidAds[pos].id == 8) {
                AppState.setEnabled(true)
                AppState.setFragment((context as NavigationDrawer).getCurrentFragment())
                hideAdContainer()
                (context as NavigationDrawer).showUpgradeFragment()
                return
            }
            // External ad: try the market URI first, then fall back to the Play Store URI.
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(androidAds[pos].marketUri))
                )
            } catch (e: ActivityNotFoundException) {
                Log.d("TAG", "showAndroidAds: activityNotFoundException = ${e.localizedMessage}")
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(androidAds[pos].playStoreUri))
                    )
                } catch (e1: ActivityNotFoundException) {
                    Log.d("TAG", "e: ${e1.localizedMessage}")
                }
            }
        } catch (e: Exception) {
            Log.d("TAG", "e: ${e.localizedMessage}")
        }
    }

    private fun showWindowsBanner() {
        val pos = SecureRandom().nextInt(windowsAds.size)
        imgAds.visibility = View.VISIBLE
        Glide.with(context).load(windowsAds[pos].bannerImageId).into(imgAds)
        imgAds.setOnClickListener { onWindowsAdClicked(pos, it) }
    }

    private fun onWindowsAdClicked(pos: Int, view: View) {
        var link = ""
        var title = ""
        when (windowsAds[pos].id) {
            1 -> { link = context.getString(R.string.share_dokan_link); title = context.getString(R.string.share_dokan_title) }
            2 -> { link = context.getString(R.string.share_school_link); title = context.getString(R.string.share_school_title) }
            3 -> { link = context.getString(R.string.share_windows_link); title = context.getString(R.string.share_windows_title) }
        }
        try {
            context.startActivity(Intent(context, ActivityWebView::class.java)
                .putExtra("links", link)
                .putExtra("title", title))
        } catch (e: Exception) {
            Log.d("TAG", "e: ${e.localizedMessage}")
        }
    }

    /** Cancels all pending coroutines; the scopes stay usable for the next refreshVisibility(). */
    fun cancelJobs() {
        loadScope.coroutineContext.cancelChildren()
        coroutineContext.cancelChildren()
    }

    /**
     * Shows the ad container and starts loading an ad, or hides the whole container
     * when the user is premium or has active ad-free time.
     */
    fun refreshVisibility() {
        if (AppHelper.isAdFreeAvailable() || AppHelper.isPremiumPurchased()) {
            llAds.visibility = View.GONE
        } else {
            llAds.visibility = View.VISIBLE
            imgAds.visibility = View.GONE
            adView.visibility = View.VISIBLE
            scheduleAdLoad()
        }
    }

    /** Hides the ad container. */
    fun hideAdContainer() {
        llAds.visibility = View.GONE
    }

    /**
     * Tears down the AdView: replaces the listener, removes its child views and destroys it,
     * then cancels this scope. The controller is no longer usable afterwards.
     */
    fun release() {
        try {
            adView.adListener = object : AdListener() {}
            adListener = null
            adView.removeAllViews()
            adView.destroy()
        } catch (e: Exception) {
            Log.d("TAG", "AdView release exception: ${e.localizedMessage}")
        }
        cancel()
    }
}
