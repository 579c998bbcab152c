/*
 * Runs the main screen of the app: a navigation drawer whose container keeps a single stream
 * fragment at the bottom of the back stack, with at most one other screen stacked over it. Menu
 * picks, system back presses and toolbar up clicks all go through handlers that look at the
 * current container fragment and the stream toggle. Depending on what they find, they pop back to
 * the stream fragment, ask for confirmation in a dialog, or restart StartConnectionActivity and
 * finish. onCreate registers a connection-type-dependent broadcast receiver and a network
 * callback, and onDestroy undoes both. A Retrofit user-id fetch starts the WebSocket service, and
 * failed fetches go through a three-step retry.
 */
package com.galdara.screens

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.dialogs.CustomDialog
import com.example.commoncodelibrary.dialogs.PermissionClickListener
import com.example.commoncodelibrary.dialogs.PermissionDialogs.instance as PermissionDialogs
import com.example.commoncodelibrary.fragment.AboutFragment
import com.example.commoncodelibrary.fragment.FeedbackFragment
import com.example.commoncodelibrary.fragment.MoreAppsFragment
import com.example.commoncodelibrary.fragment.ShareFragment
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import com.example.commoncodelibrary.utils.AppHelper as KeyboardUtils
import com.example.commoncodelibrary.utils.NetworkUtils
import com.example.commoncodelibrary.utils.PermissionHelper2.INSTANCE as PermissionHelper2
import com.example.commoncodelibrary.utils.PermissionHelper2.PermissionEventListener
import com.example.commoncodelibrary.utils.ScreenUtils.INSTANCE as ScreenUtils
import com.example.commoncodelibrary.utils.PermissionHelper.SdkLevel
import com.google.android.gms.ads.AdSize
import com.google.android.material.navigation.NavigationView
import com.galdara.R
import com.galdara.proxyserver.network.PingRequest
import com.galdara.proxyserver.network.ServiceGenerator
import com.galdara.proxyserver.network.UserRequest
import com.galdara.proxyserver.network.UserResponse
import com.galdara.proxyserver.network.UserService
import com.galdara.service.BackGroundService
import com.galdara.service.WebSocketsService
import connectivity.ConnectionHelper
import connectivity.NetworkCallbacks
import app.ads.AdBannerController
import app.ads.AppHelper
import app.ads.AppState.INSTANCE as AppState
import databinding.ActivityNavigationDrawerBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.NetworkStateListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.camera.ui.PremiumFragment
import app.camera.ui.QrScanFragment
import app.camera.ui.StreamFragment
import app.camera.ui.TutorialFragment
import app.camera.ui.VideoQualityFragment

class NavigationDrawer : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    DialogInterface.OnDismissListener,
    NetworkStateListener, PermissionEventListener {
    /**
     * Holds state at class level, so it outlives a single activity instance and is shared by all
     * of them. onDestroy clears connectionType so the next instance reads it again.
     */
    companion object {
        // Connection types stored under "connectiontype"
        private const val WIFI = 1
        private const val PHONE_CONNECTS = 2
        private const val QRCODE = 3

        /**
         * Shared by all instances. Each setupDrawerToggle call replaces it with a new toggle bound
         * to the current binding and toolbar.
         */
        private var toggle: ActionBarDrawerToggle? = null

        /**
         * Cached connection type. Volatile makes a write on one thread visible to readers on
         * another.
         */
        @Volatile
        private var connectionType: Int? = null
        private var slowInternet = false
        /**
         * Loads from prefs only while the cache is null, defaulting to WIFI. initialize sets the
         * cache from the launch intent first, so prefs are consulted only before initialize runs
         * or after onDestroy has cleared it. For example, an intent without the extra gives 1
         * (WIFI) for the whole life of this instance.
         */
        fun getConnectionTypeValue(): Int {
            if (connectionType == null) {
                connectionType =
                    AppState.getPrefs().getInt("connectiontype", WIFI)
            }
            return connectionType!!
        }

        /**
         * Written by checkInternetSpeed on the IO dispatcher. Read by the third step of
         * pingWithRetry to pick which error to show.
         */
        fun isSlowInternet(): Boolean = slowInternet

        fun setSlowInternet(value: Boolean) {
            slowInternet = value
        }

    }

    /**
     * Holds the latest user-id call so it can be cancelled by the third retry step, cancelUserCall
     * and onDestroy. Each fetchUserId overwrites it.
     */
    private var userCall: Call<UserResponse>? = null
    /**
     * Lazy, so the same callback object is passed both to registerNetworkCallback and to
     * unregisterNetworkCallback in onDestroy.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback
            by lazy { NetworkCallbacks.create() }

    private val networkRequest by lazy { NetworkUtils.createInternetRequest() }
    /**
     * Created once in onCreate and kept as the base back stack entry. Other screens hide it but
     * never remove it. It is nulled in onDestroy.
     */
    var streamFragment: StreamFragment? = null
        private set
    /**
     * Last CustomDialog shown. Each show method replaces it, and onPause dismisses it.
     */
    private var dialog: CustomDialog? = null
    /**
     * Counts consecutive retry steps. pingWithRetry increments it and sets it back to 0 only on
     * its third step.
     */
    private var retryCount = 0
    lateinit var binding: ActivityNavigationDrawerBinding


    /**
     * Registered only for WIFI and PHONE_CONNECTS connection types, which is why onDestroy skips
     * unregistering it for QRCODE.
     */
    private val wifiStateReceiver: ConnectionHelper by lazy { ConnectionHelper() }


    private var adController: AdBannerController? = null
    /**
     * Debounce timestamps. Back presses are measured with elapsedRealtime and menu clicks with
     * currentTimeMillis, each with a 500 ms window.
     */
    private var lastBackClickTime = 0L
    private var lastMenuClickTime = 0L

    /**
     * Called on every internet state change. If the QR scanner is showing, it clears the loaded
     * flag and restarts the connection activity.
     */
    private fun leaveQrScanner() {
        val fragment = findContainerFragment()
        if (fragment is QrScanFragment) {
            AppState.setLoaded(false)
            openStartConnection()
        }
    }

    /**
     * Only acts when the premium screen is in the container: it starts billing setup when online
     * and ends it when offline.
     */
    private fun updateUpgradeFragment(isOnline: Boolean) {
        val fragment = findContainerFragment()
        if (fragment is PremiumFragment) {
            if (isOnline) {
                fragment.beginBillingSetup()
            } else {
                fragment.endBillingSetup()
            }
        }
    }


    /**
     * Uses add with a back stack entry rather than replace, so this becomes the first entry.
     * returnToHome pops down to a count of 1 to land back here.
     */
    private fun addStreamFragment() {

        streamFragment = StreamFragment()
        supportFragmentManager.beginTransaction()
            .add(R.id.fragmentlayout, streamFragment!!)
            .addToBackStack("STREAM_FRAGMENT")
            .commit()

    }

    /**
     * Returns false if the fragment, its binding or the toggle is missing, so callers treat a
     * missing view as not streaming.
     */
    private fun isStreamToggleChecked(): Boolean {
        return streamFragment?.getBinding()?.toggleStream?.isChecked == true
    }

    /**
     * Enabled from the start, so every system back press is intercepted and the default finish
     * never happens. All back navigation goes through performBackAction.
     */
    private val backPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                performBackAction()
            }
        }

    /**
     * Used by onResume to keep the ad container untouched on the feedback, more-apps and premium
     * screens.
     */
    private fun isOnSecondaryFragment(): Boolean {
        val fragment = findContainerFragment()
        return (fragment is FeedbackFragment ||
                fragment is MoreAppsFragment ||
                fragment is PremiumFragment)
    }

    /**
     * If the toggle is disabled, back does nothing at all. If it is checked, the user is asked
     * before stopping. If it is unchecked, the connection activity restarts. When the fragment,
     * binding or toggle is missing, it falls through to returnToHome.
     */
    private fun handleStreamBackPress() {
        if (getCurrentFragment() != null) {
            val startStreamBtn = streamFragment?.getBinding()?.toggleStream
            if (startStreamBtn != null) {
                if (startStreamBtn.isEnabled) {
                    if (startStreamBtn.isChecked) {
                        //STOP STREAM
                        showStopStreamDialog()
                    } else {
                        openStartConnection()
                    }
                }
                return
            }
        }
        returnToHome()
    }

    /**
     * Leaving a running stream needs confirmation. Otherwise it goes straight back to the
     * connection activity.
     */
    private fun onHomeMenuSelected() {
        if (isStreamToggleChecked()) {
            showConfirmExitDialog()
        } else {
            openStartConnection()
        }
    }

    /**
     * Selecting video quality while it is already showing acts as a back press, which
     * performBackAction turns into returnToHome. While streaming, a confirmation dialog comes
     * first.
     */
    private fun onVideoQualityMenuSelected() {
        if (isStreamToggleChecked()) {
            showLeaveForStreamOptionsDialog()
        } else if (getCurrentFragment() is VideoQualityFragment) {
            onBackPressedDispatcher.onBackPressed()
        } else {
            showVideoQualityFragment()
        }
    }

    /**
     * Restarts the connection screen with the donotexit extra set to 2. finish then triggers this
     * activity's onDestroy cleanup, including the service stops.
     */
    private fun openStartConnection() {
        startActivity(
            Intent(
                this@NavigationDrawer,
                StartConnectionActivity::class.java
            ).putExtra("donotexit", 2)
        )
        finish()
    }

    /**
     * Only reached from the PremiumFragment branch of performBackAction, so the cast holds. If the
     * pager is past its first page, back just returns to page 0. On page 0, a QR-code user without
     * a purchase is sent to the connection screen, and everyone else goes through handleBackPress.
     * A null pager or a NullPointerException also ends in handleBackPress.
     */
    private fun handleUpgradeBackPress() {

        try {
            val premiumFragment = findContainerFragment() as PremiumFragment
            val premiumPagerFragment = premiumFragment.getProductFragment()
            if (premiumPagerFragment != null) {
                if (premiumPagerFragment.getCurrentPage() == 0) {

                    if (getConnectionTypeValue()
                        == QRCODE && !AppHelper.isPremiumPurchased()
                    ) {
                        openStartConnection()
                    } else {
                        handleBackPress()
                    }
                } else {
                    premiumPagerFragment.goToFirstPage()
                }
            } else {
                handleBackPress()
            }
        } catch (e: NullPointerException) {
            Log.d(
                "NavigationDrawer",
                "handleOnBackPressedOnUpgradeFragment: e = ${e.localizedMessage}"
            )
            handleBackPress()
        }
    }

    /**
     * On tablets an open drawer is not closed, so back does nothing there while it is open.
     * Otherwise the current container fragment picks the action. Any NullPointerException while
     * routing falls back to restarting the connection activity.
     */
    private fun performBackAction() {
        try {
            val drawer = binding.drawerLayout
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                if (!ScreenUtils.isTablet(this)) {
                    drawer.closeDrawer(GravityCompat.START)

                }
            } else {

                when (getCurrentFragment()) {

                    is TutorialFragment -> {
                        // Clears the dismissed flag. If the tutorial was opened with the shown
                        // flag set, back restarts the connection activity and clears that flag.
                        // Otherwise it returns to the stream fragment.
                        AppState.setDismissed(false)
                        if (AppState.isShown()) {
                            AppState.setShown(false)
                            openStartConnection()
                            return
                        } else {
                            returnToHome()
                        }
                    }

                    is QrScanFragment -> {
                        // Setting loaded to true makes returnToHome restart the camera preview
                        // when the connection type is QRCODE.
                        AppState.setLoaded(true)
                        returnToHome()
                    }

                    is VideoQualityFragment -> {
                        returnToHome()
                    }

                    is FeedbackFragment -> {

                        returnToHome()

                    }

                    is PremiumFragment -> {
                        handleUpgradeBackPress()
                    }

                    is StreamFragment -> {
                        handleStreamBackPress()
                    }

                    else -> {
                        if (getCurrentFragment() is StreamFragment) {
                            openStartConnection()
                        } else {
                            returnToHome()
                        }

                    }
                }


            }
        } catch (e: NullPointerException) {
            Log.d(
                "NavigationDrawer", "performActionAfterBackPressClicked: e = ${e.localizedMessage}"
            )
            openStartConnection()
        }


    }

    /**
     * PHONE_CONNECTS listens for the hotspot state action, WIFI listens for Wi-Fi state changes,
     * and QRCODE registers no receiver. The network callback is registered for every type.
     */
    private fun registerWifiReceiver() {
        if (getConnectionTypeValue()
            == PHONE_CONNECTS
        ) {
            val intentFilter = IntentFilter()
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
            registerReceiver(intentFilter)
        } else if (getConnectionTypeValue()
            == WIFI
        ) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            registerReceiver(intentFilter)
        }
        getConnectivityManager()
            .registerNetworkCallback(networkRequest, networkCallback)
    }

    /**
     * Marked not exported, so other apps cannot send to this receiver. System broadcasts still
     * arrive.
     */
    private fun registerReceiver(intentFilter: IntentFilter) {
        ContextCompat.registerReceiver(
            this,
            wifiStateReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Sends the device ANDROID_ID to the user service. The !! throws if that value is null. When a
     * body comes back, the username is stored as user_id, the WebSocket service is started with it
     * and the stream fragment is updated. An empty body goes to pingWithRetry(false), and a
     * network failure goes to pingWithRetry(true). A null service leaves userCall null, so nothing
     * is sent.
     */
    private fun fetchUserId() {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val service = ServiceGenerator.createService(UserService::class.java)
        val body = UserRequest(androidId!!)

        userCall = service?.getUserId(body)
        try {
            userCall?.enqueue(
                object : Callback<UserResponse?> {
                    override fun onResponse(
                        call: Call<UserResponse?>,
                        response: Response<UserResponse?>
                    ) {
                        // A response arriving after cancel is ignored, so a cancelled retry cannot
                        // start the service.
                        if (userCall?.isCanceled == true) return

                        val userResponse: UserResponse? = response.body()
                        if (userResponse != null) {
                            val userId = userResponse.username
                            val prefs = AppState.getPrefs()
                            prefs.putString("user_id", userId)
                            startWebSocketService(userId)
                            val f = streamFragment
                            // Views are touched only while the fragment is attached. The user id
                            // is still saved and the service is still started when it is not.
                            if (f != null && f.isAdded) {
                                f.getBinding()?.tvUserId?.text = userId
                                f.onStreamEnabled()
                            }

                            // Marks streaming as possible only after a user id arrives. An empty
                            // body clears the flag instead.
                            StreamFragment.setStreamingFlag(true)

                        } else {
                            pingWithRetry(requestFailed = false)
                            StreamFragment.setStreamingFlag(false)
                        }
                    }


                    override fun onFailure(call: Call<UserResponse?>, t: Throwable) {
                        Log.d("UserId", "e: ${t.localizedMessage}")
                        pingWithRetry(true)


                    }
                }
            )
        } catch (e: Exception) {
            Log.d("TAG", "exception: ${e.localizedMessage}")
        }
    }

    /**
     * Called once per failed attempt. The first call waits 500 ms, fetches again and measures
     * upstream speed. The second waits 1000 ms and fetches again. The third resets the counter,
     * resets the stream view, cancels the call and reports. requestFailed is true when the
     * request itself failed and false when the server answered with no body.
     */
    fun pingWithRetry(requestFailed: Boolean) {
        // Runs in lifecycleScope, so pending delays are cancelled if the activity is destroyed.
        // Trace: the first failure sets the count to 1, waits 500 ms, refetches and starts a speed
        // check. A second failure sets it to 2, waits 1000 ms and refetches. A third failure sets
        // it to 3, then resets the count to 0, resets the stream view, cancels the call and
        // reports.
        lifecycleScope.launch {
            retryCount++
            when (retryCount) {
                1 -> {
                    delay(500)
                    fetchUserId()
                    checkInternetSpeed()
                }

                2 -> {
                    delay(1000)
                    fetchUserId()
                }

                3 -> {
                    retryCount = 0
                    resetStreamView()
                    userCall?.cancel()
                    // A slow link always gets the slow-connection message. A ping is sent only for
                    // a real request failure on a link that is not slow.
                    if (isSlowInternet()) {
                        showErrorDialog(
                            getString(R.string.text),
                            getString(R.string.bounce_rate)
                        )
                    } else {
                        if (requestFailed) {
                            PingRequest().sendPingRequest(
                                this@NavigationDrawer,
                                this@NavigationDrawer,
                                isSlowInternet()
                            )
                        } else {
                            showErrorDialog(
                                getString(R.string.connectivity),
                                getString(R.string.retry_connection)
                            )
                        }
                    }
                }
            }
        }
    }

    private fun getConnectivityManager(): ConnectivityManager {
        return getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Ignores presses 500 ms or less after the last accepted one. For example, with an accepted
     * press at 1000, a press at 1300 is dropped. If AppState's enabled flag is set, it is consumed
     * and the screen recorded in AppState is reopened, and recorded fragments of other types do
     * nothing. Otherwise it returns to the stream fragment.
     */
    private fun handleBackPress() {
        val currentTime = SystemClock.elapsedRealtime()
        if (currentTime - lastBackClickTime > 500) {
            lastBackClickTime = currentTime

            updateMenuVisibility()
            if (AppState.isEnabled()) {
                AppState.setEnabled(false)
                when (AppState.getFragment()) {
                    is StreamFragment -> {
                        returnToHome()
                    }
                    is VideoQualityFragment -> {
                        showVideoQualityFragment()
                    }
                    is TutorialFragment -> {
                        showTutorialFragment()
                    }
                    is ShareFragment -> {
                        showRateFragment()
                    }
                    is AboutFragment -> {
                        showNetworkInfoFragment()
                    }
                }
            } else {
                returnToHome()
            }
        }
    }

    private fun findContainerFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.fragmentlayout)
    }

    /**
     * Writes the app name and a version line combining the premium or free label with versionName.
     * If the package is not found, the views are left unchanged.
     */
    private fun populateAppInfo(appNameView: TextView, versionView: TextView) {
        val pMgr = packageManager
        try {
            val pkgInfo =
                pMgr.getPackageInfo(packageName, 0)
            if (pkgInfo != null) {
                appNameView.text =
                    getString(R.string.app_name)
                val text: String = if (AppHelper.isPremiumPurchased()) getString(R.string.premium_label) else getString(R.string.free)
                versionView.text = getString(R.string.app_version, text, pkgInfo.versionName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("TAG", "exception: ${e.localizedMessage}")
        }
    }

    /**
     * Tablets use leaderboard height and phones use the helper's banner height. The container
     * height is set to that value plus 6 pixels before the banner controller is created over the
     * ad views.
     */
    private fun setupAdView() {
        val lp = binding.llAds.layoutParams as ConstraintLayout.LayoutParams
        val bannerHeight = if (ScreenUtils.isTablet(this))
            AdSize.LEADERBOARD.getHeightInPixels(applicationContext)
        else
            AppHelper.getAdBannerHeight(applicationContext)
        lp.height = bannerHeight + 6
        adController = AdBannerController(
            binding.adView,
            binding.imgAd,
            binding.llAds, this
        )
    }

    /**
     * Confirming resets the stream view before restarting the connection activity. Cancelling only
     * dismisses the dialog.
     */
    private fun showConfirmExitDialog() {
        dialog = CustomDialog(this, "",
            getString(R.string.exit_streaming), getString(R.string.exit),
            getString(R.string.stay),
            object : CustomDialog.ButtonListener {
                override fun onCancel() {

                    dialog?.dismiss()
                }

                override fun onConfirm() {

                    resetStreamView()
                    openStartConnection()
                    dialog?.dismiss()

                }
            })
        dialog?.show()
    }

    /**
     * Confirming stops showing the live stream view and opens stream options in place of the
     * running stream.
     */
    private fun showLeaveForStreamOptionsDialog() {
        dialog = CustomDialog(this, "",
            getString(R.string.exit_webcam), getString(R.string.exit), getString(R.string.stay),
            object : CustomDialog.ButtonListener {
                override fun onCancel() {

                    dialog?.dismiss()
                }

                override fun onConfirm() {
                    resetStreamView()
                    title = getString(R.string.stream_options)
                    showVideoQualityFragment()
                    dialog?.dismiss()


                }
            })
        dialog?.show()
    }

    /**
     * Unlike the exit dialog, confirming here does not reset the stream view. It dismisses the
     * dialog and restarts the connection activity, whose finish triggers onDestroy.
     */
    private fun showStopStreamDialog() {
        dialog = CustomDialog(this, "",
            getString(R.string.dialog_stream_stop_but_mand), getString(R.string.exit),
            getString(R.string.stay),
            object : CustomDialog.ButtonListener {
                override fun onCancel() {
                    dialog?.dismiss()
                }

                override fun onConfirm() {
                    dialog?.dismiss()
                    openStartConnection()
                }
            })
        dialog?.show()
    }

    /**
     * Swaps the streaming view for the idle view and pushes false into the checked live data. It
     * does nothing when the stream fragment is missing or detached.
     */
    private fun resetStreamView() {
        val f = streamFragment
        if (f != null && f.isAdded) {
            val b = f.getBinding()
            if (b != null) {
                b.streamingView.visibility = View.GONE
                b.idleView.visibility = View.VISIBLE
            }
            val live = StreamFragment.checkedLiveData
            if (live != null) {
                live.value = false
            }
        }
    }

    /**
     * Reads the connection type from the launch intent, overriding any cached or stored value. It
     * registers the back callback against this activity's lifecycle. If night mode is on, it
     * switches the app to day mode. Registering this activity as AppState's network listener
     * routes the hotspot, internet and Wi-Fi callbacks here, and onDestroy removes it.
     */
    private fun initialize() {
        connectionType =
            intent.getIntExtra("connectiontype", WIFI)
        onBackPressedDispatcher.addCallback(this@NavigationDrawer, backPressedCallback)

        if (AppHelper.isNightMode()) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        AppState.setTablet(ScreenUtils.isTablet(this))
        setSupportActionBar(binding.appBarMain.toolbar)
        setupDrawerToggle(binding.appBarMain.toolbar)
        binding.navView.setNavigationItemSelectedListener(this@NavigationDrawer)
        updateNavHeader()
        binding.navView.itemIconTintList = null
        AppState.setNetworkListener(this)
    }

    /**
     * Builds a new toggle each call, replacing the shared one. Opening the drawer hides the
     * keyboard. On tablets the hamburger indicator is turned off.
     */
    private fun setupDrawerToggle(toolbar: Toolbar?) {
        toggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            toolbar,
            R.string.open_drawer,
            R.string.close_drawer
        )
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {
                KeyboardUtils.hideKeyboard(this@NavigationDrawer)

            }

            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })
        if (ScreenUtils.isTablet(this)) {
            toggle?.isDrawerIndicatorEnabled = false
        }
        toggle?.syncState()
    }

    /**
     * The two !! assertions require both header TextViews to exist. It also refreshes the premium
     * menu item's visibility.
     */
    fun updateNavHeader() {
        val headerView = binding.navView.getHeaderView(0)
        val appNameView = headerView.findViewById<TextView>(R.id.tv_app_name)
        val versionView = headerView.findViewById<TextView>(R.id.tv_version)
        populateAppInfo(appNameView!!, versionView!!)
        updateMenuVisibility()
    }

    /**
     * Although titled as a speed test, this shows the feedback fragment with fixed arguments, the
     * current subscription status and an email string, and it hides the ads.
     */
    private fun showSpeedTestFragment() {
        setDrawerEnabled(enableBack = true)
        setTitle(getString(R.string.running_speed_test))
        adController?.hideAdContainer()
        replaceFragment(
            FeedbackFragment.newInstance(
                50,
                "7.2",
                406,
                getSubscriptionStatus(), getString(R.string.email_who)
            )
        )
    }

    private fun showMoreAppsFragment() {
        setDrawerEnabled(enableBack = true)
        setTitle(resources.getString(R.string.more_apps))
        replaceFragment(
            MoreAppsFragment.newInstance("com.galdara")
        )
    }

    /**
     * If a secondary screen already sits above the stream fragment, it is popped first, so at most
     * one screen is stacked. For example, [stream, tutorial] followed by opening rate becomes
     * [stream, rate]. The stream fragment is hidden, not removed, so its state and views survive.
     */
    private fun replaceFragment(fragment: Fragment) {

        val transaction =
            supportFragmentManager.beginTransaction()

        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStackImmediate()
        }
        if (streamFragment != null) {
            transaction.hide(streamFragment!!)
        }

        transaction.add(R.id.fragmentlayout, fragment, "OTHER_THAN_HOME_FRAGMENT")
            .addToBackStack("OTHER_THAN_HOME_FRAGMENT")
            .commit()
    }

    /**
     * Monthly takes precedence over annual, so at most one label is produced. Monthly true gives
     * "Monthly", annual only gives "Annually", and neither gives "Not Subscribed".
     */
    private fun getSubscriptionStatus(): String {
        val sb = StringBuilder()

        val monthly = AppState.getPrefs().getBoolean("is_premium_monthly_avail", false)
        if (monthly) {
            if (sb.isNotEmpty()) sb.append(" | ")
            sb.append("Monthly")
        } else if (AppState.getPrefs().getBoolean("is_premium_anually_avail", false)) {
            if (sb.isNotEmpty()) sb.append(" | ")
            sb.append("Annually")
        }
        return sb.toString().ifEmpty { "Not Subscribed" }

    }

    /**
     * The premium menu item is visible only when there is no purchase and purchases are not
     * paused.
     */
    private fun updateMenuVisibility() {
        val menu = binding.navView.menu
        val item = menu.findItem(R.id.nav_go_premium)
        item.isVisible = (!AppHelper.isPremiumPurchased() && !AppHelper.isPurchasePaused())
    }

    /**
     * Runs on the IO dispatcher and judges only the active network's reported upstream bandwidth.
     * Missing capabilities count as 0, and any exception keeps the default, so both cases mark the
     * link as slow. For example, 80 kbps is slow and 150 kbps is not.
     */
    private fun checkInternetSpeed() {
        lifecycleScope.launch(DispatcherProvider.getIoDispatcher()) {
            var isSlowInternet = true
            try {
                val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                val network = cm.activeNetwork
                val caps = cm.getNetworkCapabilities(network)
                val upBandwidth = caps?.linkUpstreamBandwidthKbps ?: 0
                isSlowInternet = upBandwidth < 100
            } catch (e: Exception) {
                Log.d("NavigationDrawer", "checkInternetSpeed: ${e.localizedMessage}")
            }


            setSlowInternet(isSlowInternet)
        }
    }

    /**
     * The show methods share a pattern: lock the drawer into up-arrow mode, set the title, adjust
     * the ads, then stack the screen with replaceFragment.
     */
    private fun showVideoQualityFragment() {
        setDrawerEnabled(enableBack = true)
        setTitle(getString(R.string.stream_options))
        adController?.refreshVisibility()
        replaceFragment(VideoQualityFragment())
    }

    private fun showRateFragment() {
        setDrawerEnabled(enableBack = true)
        setTitle(resources.getString(R.string.rate_this_app))
        adController?.refreshVisibility()

        // Tablets get a different rate prompt from phones. The app name is used both as the name
        // and as the title.
        val rateMessage =
            if (ScreenUtils.isTablet(this)) getString(R.string.if_you_think_rate) else getString(R.string.like_the_application)
        val appName =
            getString(R.string.app_name)
        val title =
            getString(R.string.app_name)

        replaceFragment(
            ShareFragment.newInstance(
                appName, rateMessage,
                R.drawable.ic_launcher, title,
                getString(R.string.share) + " https://play.google.com/store/apps/details?id=com.galdara"
            )
        )
    }

    private fun closeDrawerIfOpen() {
        try {
            if (!ScreenUtils.isTablet(
                    applicationContext
                )
            ) {
                if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                }
            }
        } catch (e: Exception) {
            Log.d("NavigationDrawer", "onNavigationItemSelected: e = ${e.localizedMessage}")

        }
    }

    /**
     * Builds the version label from the free or premium string followed by a fixed suffix.
     */
    private fun showNetworkInfoFragment() {
        setDrawerEnabled(enableBack = true)
        setTitle(resources.getString(R.string.network_info))
        adController?.refreshVisibility()

        var versionName = getString(R.string.free)
        if (AppHelper.isPremiumPurchased()) versionName = getString(R.string.premium_label)
        versionName =
            "$versionName 7.2"

        val appName = getString(R.string.app_name)
        replaceFragment(
            AboutFragment.newInstance(appName, versionName, R.drawable.ic_launcher)
        )
    }

    /**
     * Restores the drawer and hamburger only when the stream fragment is what the container shows.
     */
    fun unlockDrawerForStream() {

        val fragment = findContainerFragment()
        if (fragment is StreamFragment)
            setDrawerEnabled(enableBack = false)
    }

    fun onStreamStopped() {
        resetStreamView()
        unlockDrawerForStream()
    }

    fun refreshUserId() {
        fetchUserId()
    }

    fun cancelUserCall() {
        userCall?.cancel()
    }

    /**
     * Locks the drawer while streaming or while AppState's checked flag is set. The title follows
     * the connection type, and an unknown type keeps the current title. The stream fragment's
     * entry must be at the bottom of the back stack, because the loop stops only at a count of
     * exactly 1.
     */
    private fun returnToHome() {
        setDrawerEnabled(isStreamToggleChecked() || AppState.isChecked())
        adController?.refreshVisibility()
        setTitle(
            when (getConnectionTypeValue()) {
                PHONE_CONNECTS -> {
                    getString(R.string.phone_connects_to_your_hotspot)
                }

                WIFI -> {
                    getString(R.string.pc_and_phone_to_same_wifi_network)
                }

                QRCODE -> {
                    getString(R.string.qr_code)
                }

                else -> title
            }
        )


        while (supportFragmentManager.backStackEntryCount != 1) {
            supportFragmentManager.popBackStackImmediate()
        }

        // After the QR scanner is left with back, the loaded flag makes the stream fragment
        // restart its preview. A toast asks the user to start again when a token exists. The flag
        // is cleared so this happens once.
        if (AppState.isLoaded() && getConnectionTypeValue() == QRCODE) {
            AppState.setLoaded(false)
            val f = streamFragment
            if (f != null && f.isAdded) {
                f.startPreview()
                if (AppState.getToken() != null) {
                    Toast.makeText(
                        this,
                        f.getString(R.string.start_streaming_again),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }


    }

    fun showQrScanFragment() {
        setDrawerEnabled(enableBack = true)
        setTitle(
            getString(R.string.about_ip)
        )
        adController?.hideAdContainer()
        replaceFragment(QrScanFragment())
    }

    /**
     * When Wi-Fi internet is unavailable, the given title and message are replaced by the
     * connection-lost text. The stream fragment shows an error icon and its toggle is re-enabled
     * so the user can try again. Nothing is shown while the activity is finishing.
     */
    fun showErrorDialog(
        title: String,
        msg: String
    ) {
        val alertDialog = AlertDialog.Builder(this)
        val message: String = if (!NetworkUtils.isWifiInternetAvailable(this)) {
            getString(R.string.internet_connection_lost)
        } else {
            "$title \n\n$msg"
        }
        alertDialog.setMessage(message)
        val f = streamFragment
        if (f != null) {
            f.setStatusIcon(R.drawable.exclamation_circle)
            f.getBinding()?.toggleStream?.isEnabled = true
        }
        alertDialog.setNegativeButton(
            R.string.ok
        ) { dialog, _ -> dialog.dismiss() }
        val alert = alertDialog.create()
        if (!isFinishing) {
            alert.show()
        }
    }

    /**
     * Started as a foreground service with the user id as an extra. Android requires such a
     * service to call startForeground shortly after it starts.
     */
    fun startWebSocketService(userId: String?) {
        val intent = WebSocketsService.getIntent(this)
        intent.putExtra("user_id", userId)
        ContextCompat.startForegroundService(this, intent)
    }

    fun getCurrentFragment(): Fragment? {
        return supportFragmentManager
            .findFragmentById(R.id.fragmentlayout)
    }

    /**
     * Android 14 and later also need the camera foreground-service permission. Results return
     * through onRequestPermissionsResult to the listener methods at the end of this class.
     */
    fun requestCameraPermission() {
        if (SdkLevel.isAndroid14OrLater()) {
            val permissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.FOREGROUND_SERVICE_CAMERA
            )
            PermissionHelper2.requestPermissions(
                this,
                permissions, this
            )
        } else {
            PermissionHelper2.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA), this
            )
        }

    }

    /**
     * Order matters: the binding must exist before initialize, initialize sets the connection type
     * before registerWifiReceiver chooses a receiver, and the ad views must be set up before the
     * stream fragment is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (ScreenUtils.isTablet(this))
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        binding = ActivityNavigationDrawerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initialize()
        setupAdView()
        addStreamFragment()
        AppState.setQrScanFragment(null)
        registerWifiReceiver()
    }

    override fun onDestroy() {
        // The block runs outside lifecycleScope, which is cancelled on destroy. UNDISPATCHED runs
        // it on the calling thread up to its first suspension. So the service stops, the executor
        // release and the connection-type check all happen before connectionType is cleared below.
        // Only unregisterReceiver runs later, back on the main dispatcher.
        CoroutineScope(DispatcherProvider.getIoDispatcher()).launch(start = CoroutineStart.UNDISPATCHED) {

            try {
                applicationContext.stopService(BackGroundService.getIntent(applicationContext))
                applicationContext.stopService(WebSocketsService.getIntent(applicationContext))
                streamFragment?.releaseExecutor()

                val timeOutTask = AppState.getTimeoutTask()
                timeOutTask?.cancel(true)
                try {
                    getConnectivityManager().unregisterNetworkCallback(networkCallback)
                    if (getConnectionTypeValue() != QRCODE) {
                        withContext(DispatcherProvider.getMainDispatcher()) {
                            unregisterReceiver(wifiStateReceiver)
                        }
                    }
                } catch (e: Exception) {
                    Log.d("TAG", "Network cleanup exception: ${e.localizedMessage}")
                }
            } catch (e: Exception) {
                Log.d("TAG", "Background cleanup exception: ${e.localizedMessage}")
            }
        }

        adController?.release()

        // Clears the shared static state so a later instance starts with streaming off, no live
        // data, no cached connection type and the locked flag set.
        StreamFragment.setStreamingFlag(false)
        StreamFragment.checkedLiveData = null
        connectionType = null
        AppState.setChecked(false)
        cancelUserCall()
        AppState.setLocked(true)
        backPressedCallback.remove()
        binding.navView.setNavigationItemSelectedListener(null)
        AppState.setNetworkListener(null)
        PermissionDialogs.dismissCurrentDialog()
        dialog = null
        streamFragment = null
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {

    }

    /**
     * Pauses the banner, cancels the ad controller's jobs and dismisses any confirmation dialog,
     * so it is not left over the paused screen.
     */
    override fun onPause() {
        super.onPause()
        binding.adView.pause()
        adController?.cancelJobs()
        dialog?.dismiss()
    }

    /**
     * Forwards results to PermissionHelper2, which calls back onPermissionsGranted,
     * onPermissionDenied or onShowRationale.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper2.onRequestPermissionsResult(
            this,
            requestCode, permissions, grantResults, this
        )
    }

    /**
     * Ad visibility is refreshed only when no feedback, more-apps or premium screen is showing.
     */
    override fun onResume() {
        super.onResume()
        binding.adView.resume()
        if (!isOnSecondaryFragment())
            adController?.refreshVisibility()
    }

    /**
     * The ad container is hidden after the premium screen is stacked.
     */
    fun showUpgradeFragment() {
        setDrawerEnabled(enableBack = true)
        setTitle(getString(R.string.upgrade))
        replaceFragment(PremiumFragment())


        adController?.hideAdContainer()

    }

    fun showTutorialFragment() {
        setDrawerEnabled(enableBack = true)
        adController?.refreshVisibility()
        setTitle(getString(R.string.tutorial))
        replaceFragment(TutorialFragment())

    }

    /**
     * Clicks within 500 ms of the last accepted one are ignored. Returning false means the item is
     * not shown as selected. Each click clears the shown flag and closes the drawer on phones
     * before routing.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        if (System.currentTimeMillis() - lastMenuClickTime < 500) return false
        lastMenuClickTime = System.currentTimeMillis()
        val id = menuItem.itemId
        AppState.setShown(false)
        closeDrawerIfOpen()
        when (id) {
            R.id.nav_camera_view -> {
                onHomeMenuSelected()
            }

            // The QR code item returns home only from a secondary screen. It does nothing when the
            // stream fragment is already showing.
            R.id.nav_show_qr_code -> if (findContainerFragment() !is StreamFragment) {
                returnToHome()
            }

            R.id.nav_show_video_quality -> onVideoQualityMenuSelected()

            R.id.nav_show_network_info -> showNetworkInfoFragment()

            R.id.nav_show_tutorial -> showTutorialFragment()

            R.id.nav_go_premium -> showUpgradeFragment()


            R.id.nav_show_more_apps -> {
                adController?.hideAdContainer()
                showMoreAppsFragment()
            }

            R.id.nav_show_speed_test -> showSpeedTestFragment()

            R.id.nav_rate -> showRateFragment()

            // Opens the in-app web view with a link extra and a title extra.
            R.id.nav_help -> {
                val intent = Intent(this, ActivityWebView::class.java)
                intent.putExtra(
                    "links",
                    "https://forum.example/topics27_IP-Phone-Camera.aspx"
                )
                intent.putExtra("title", getString(R.string.forum))
                startActivity(intent)
            }
        }
        return false
    }

    /**
     * Clears the streaming and checked flags, stops both services and pushes false into the
     * checked live data, leaving the stream fragment in its stopped state.
     */
    private fun stopServices() {
        StreamFragment.setStreamingFlag(false)
        AppState.setChecked(false)
        applicationContext.stopService(BackGroundService.getIntent(applicationContext))
        applicationContext.stopService(WebSocketsService.getIntent(applicationContext))
        val live = StreamFragment.checkedLiveData
        if (live != null) {
            live.value = false
        }
    }

    /**
     * Losing the hotspot stops streaming. Turning the hotspot on does nothing here.
     */
    override fun onHotspotStateChanged(isDeviceHotSpotOn: Boolean) {
        if (!isDeviceHotSpotOn)
            stopServices()

    }

    /**
     * Every change leaves the QR scanner and updates billing. Services stop only when the internet
     * drops and the connection type is QRCODE.
     */
    override fun onInternetStateChanged(isDeviceInternetOn: Boolean) {
        leaveQrScanner()
        updateUpgradeFragment(isDeviceInternetOn)


        if (!isDeviceInternetOn && getConnectionTypeValue()
            == QRCODE
        ) {
            stopServices()

        }
    }

    override fun onWifiStateChanged(isDeviceConnectedToWifi: Boolean) {
        if (!isDeviceConnectedToWifi) {
            stopServices()
        }
    }

    /**
     * Pushing true into the checked live data is how the stream fragment learns it may start.
     */
    override fun onPermissionsGranted() {
        StreamFragment.checkedLiveData?.value = true
    }

    /**
     * Shown after a permanent denial. The dialog's action clears the app data.
     */
    override fun onPermissionDenied(permission: String) {

        PermissionDialogs.showSecondDeniedDialog(
            this,
            getString(R.string.clear_data_title),
            getString(R.string.clear_data_instructions),
            getString(R.string.clear_data_yellow),
            getString(R.string.more_settings),
            getString(R.string.cancel),
            {
                clearAppData()

            }
        )
    }

    /**
     * Shown when a rationale is due. Allow asks for the permission again, and deny does nothing.
     */
    override fun onShowRationale(permission: String) {
        PermissionDialogs.showFirstDeniedDialog(
            this,
            getString(R.string.cancel_question),
            getString(R.string.storage_permission_denied_first_time_message),
            null,
            getString(R.string.grant),
            object : PermissionClickListener {
                override fun onAllow() {
                    requestCameraPermission()
                }

                override fun onDeny() {

                }
            }
        )
    }

    private fun clearAppData() {
        try {
            val packageName = applicationContext.packageName
            val runtime = Runtime.getRuntime()
            runtime.exec("pm clear $packageName") // Execute shell command to clear app data
        } catch (e: Exception) {
            Log.d("TAG", "exception: ${e.localizedMessage}")
        }

    }

    /**
     * A true enableBack locks the drawer closed and turns the toolbar button into an up arrow that
     * dispatches a back press. False unlocks the drawer and restores the hamburger. Tablets are
     * unaffected, and on phones the toggle is rebuilt on every call.
     */
    fun setDrawerEnabled(enableBack: Boolean) {
        Log.d("NavigationDrawer", "enableBack: $enableBack")
        if (!ScreenUtils.isTablet(this)) {
            setupDrawerToggle(binding.appBarMain.toolbar)
            binding.drawerLayout.setDrawerLockMode(
                if (enableBack) DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                else DrawerLayout.LOCK_MODE_UNLOCKED
            )

            toggle?.let {
                it.isDrawerIndicatorEnabled = !enableBack

                if (enableBack) {
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    it.setToolbarNavigationClickListener {
                        KeyboardUtils.hideKeyboard(this)
                        onBackPressedDispatcher.onBackPressed()

                    }
                } else {
                    it.setToolbarNavigationClickListener(null)
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    it.syncState()
                }
            }
        }


    }

}
