/*
 * Serves as the start screen where the user picks a connection type, stores it in AppState.prefs
 * and hands off to NavigationDrawer. onCreate wires everything in order: locale and images, an
 * in-app update check, billing with purchase restore, click and back handlers, a Play Services
 * security provider install and background password setup. Results return through the launchers,
 * the ProviderInstallListener methods and the PurchaseActions methods. Those methods supply
 * product ids and the billing client and are told how the restore ended. onResume and the restore
 * callbacks toggle the premium views, and onDestroy releases resources and nulls the fields.
 */
package com.galdara.screens

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.bumptech.glide.Glide
import com.example.commoncodelibrary.billing.BillingRestorer.INSTANCE as BillingRestorer
import com.example.commoncodelibrary.dialogs.CustomDialog
import com.example.commoncodelibrary.interfaces.PurchaseActions
import com.example.commoncodelibrary.utils.AppHelper
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import com.example.commoncodelibrary.utils.InAppUpdateManager
import com.example.commoncodelibrary.utils.PermissionHelper
import com.example.commoncodelibrary.utils.ScreenUtils.INSTANCE as ScreenUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.galdara.R
import com.galdara.service.BackGroundService
import com.galdara.service.WebSocketsService
import app.ads.AppState.INSTANCE as AppState
import app.ads.AppHelper as PremiumHelper
import databinding.ActivityStartConnectionBinding
import kotlinx.coroutines.launch
import java.security.SecureRandom
import java.util.Locale
import kotlin.system.exitProcess

class StartConnectionActivity : AppCompatActivity(), ProviderInstaller.ProviderInstallListener, PurchaseActions {
    lateinit var binding: ActivityStartConnectionBinding
    private var appUpdateManager: InAppUpdateManager? = null
    private var dialog: CustomDialog? = null
    private var billingClient: BillingClient? = null
    private var needsProviderRetry = false
    private var apiAvailability: GoogleApiAvailability? = null

    /**
     * Receives the outcome of the update flow started by initAppUpdate. OK and CANCELED are only
     * logged, and any other result code closes this screen.
     */
    private val updateLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> Log.v("MyActivity", "Update flow completed!")
            Activity.RESULT_CANCELED -> Log.v("MyActivity", "User cancelled Update flow!")
            else -> finish()
        }
    }

    /**
     * Confirming stops both background services, finishes every activity in the task and then ends
     * the process with exit code 0. Cancelling only dismisses the dialog.
     */
    private fun showExitDialog() {
        dialog = null
        dialog = CustomDialog(
            this,
            "",
            getString(R.string.do_you_want_to_exit_app),
            getString(R.string.yes),
            getString(R.string.no),
            object : CustomDialog.ButtonListener {
                override fun onConfirm() {
                    dialog?.dismiss()
                    stopService(BackGroundService.getIntent(this@StartConnectionActivity))
                    stopService(WebSocketsService.getIntent(this@StartConnectionActivity))
                    finishAffinity()
                    exitProcess(0)

                }

                override fun onCancel() {
               dialog?.dismiss()
                }
            }
        )
        dialog?.show()
    }


    // Random four-digit PIN
    private fun generateRandomPin(): Int {
        // nextDouble lies in [0, 1), so the product runs from 0 to just under 9000 and truncates
        // to 0..8999, which puts the result in 1000..9999. For example, 0.5 gives 4500 + 1000 =
        // 5500.
        return (SecureRandom().nextDouble() * 9000).toInt() + 1000

    }

    /**
     * Gets the result of the Play Services error dialog. Any non-OK result sets
     * needsProviderRetry, so onPostResume runs installSecurityProvider again.
     */
    private var errorDialogLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Nothing to be done, return to app
            } else {
                needsProviderRetry = true
            }
        }

    /**
     * The install is tried only when Play Services reports SUCCESS. Because this activity is
     * passed as the listener, the outcome arrives later through onProviderInstalled or
     * onProviderInstallFailed. apiAvailability is kept here for onProviderInstallFailed to use.
     */
    private fun installSecurityProvider() {
        lifecycleScope.launch(DispatcherProvider.mainDispatcher) {
            try {
                apiAvailability = GoogleApiAvailability.getInstance()
                apiAvailability?.let {
                    if (it.isGooglePlayServicesAvailable(this@StartConnectionActivity) ==
                        ConnectionResult.SUCCESS
                    ) {
                        ProviderInstaller.installIfNeededAsync(this@StartConnectionActivity, this@StartConnectionActivity)
                    }
                }
            } catch (e: IllegalStateException) {
                Log.d("TAG", "Exception: ${e.localizedMessage}")
            }
        }
    }


    override fun onProviderInstalled() {

    }

    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        // Returns early when apiAvailability is null, as it is after onDestroy.
        val availability = apiAvailability ?: return
        Log.d("SecurityProvider", "onProviderInstallFailed: ")
        // A resolvable error shows the Play Services dialog. Its result goes to
        // errorDialogLauncher, and its dismissal only logs. Other errors are only logged.
        if (availability.isUserResolvableError(errorCode)) {
            // Show error dialog & resolve the issue.
            availability.showErrorDialogFragment(
                this,
                errorCode,
                errorDialogLauncher,
                ::onProviderDialogDismissed
            )
        } else {
            logProviderUnavailable()
        }
    }
    private fun onProviderDialogDismissed(dialogInterface: DialogInterface) {
        logProviderUnavailable()
    }
    private fun logProviderUnavailable() {
        Log.d("SecurityProvider", "onProviderInstallerNotAvailable: ")
    }

    /**
     * Pending purchases are enabled for one-time products and prepaid plans, and purchase updates
     * go to BillingRestorer's listener. startRestore receives this activity as its
     * PurchaseActions, and the activity exposes the client built here through getBillingClient.
     */
    private fun setupBilling() {
        val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .enablePrepaidPlans()
            .build()

        billingClient = BillingClient.newBuilder(this).setListener(
            BillingRestorer.purchasesUpdatedListener
        )
            .enablePendingPurchases(pendingPurchasesParams).build()
        BillingRestorer.startRestore(this)
    }

    /**
     * The check runs with updateLauncher, so any flow it starts reports back there.
     * appUpdateManager is kept so that onDestroy can call completeUpdate.
     */
    private fun initAppUpdate() {
            appUpdateManager = InAppUpdateManager()
            appUpdateManager?.checkForUpdate(
                this@StartConnectionActivity,
                updateLauncher,
                "galdara"
            )

    }

    /**
     * Stores the default locale's string form, such as en_US, as the app language and clears the
     * password-updated and locked flags. It then loads the two drawables into the binding, which
     * must already be inflated.
     */
    private fun setupLocaleAndImages() {
        val appLanguage = Locale.getDefault().toString()
        AppState.setAppLanguage(appLanguage)
        AppState.isPasswordUpdated = false
        AppState.isLocked = false
        Glide.with(this).load(R.drawable.banner_img).into(binding.bannerImage)
        Glide.with(this).load(R.drawable.night_img).into(binding.nightImage)
    }

    /**
     * The three connection buttons pass types 1, 2 and 3 to startConnection. The second button is
     * nullable because it exists only in some layout variants. The continue button stores type 1
     * and sets isShown, then opens NavigationDrawer without the isUserProfile check and without a
     * connectiontype extra.
     */
    private fun setupClickListeners() {
        binding.firstConnectionButton.setOnClickListener {
            startConnection(1)
        }
        binding.secondConnectionButton?.setOnClickListener {
            startConnection(2)
        }
        binding.thirdConnectionButton.setOnClickListener {
            startConnection(3)
        }
        binding.continueButton.setOnClickListener {
            AppState.isLocked = false
            AppState.prefs.putInt("connectiontype", 1)
            val intent = Intent(this@StartConnectionActivity, NavigationDrawer::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            AppState.isShown = true
            startActivity(intent)
            finish()
        }
    }

    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When the launching intent carried donotexit = 1, back opens NavigationDrawer
                // without finishing this screen. A missing extra reads as 2 and, like any other
                // value, shows the exit dialog.
                if (intent.getIntExtra("donotexit", 2) == 1) {
                    val intent = Intent(this@StartConnectionActivity,NavigationDrawer::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                } else {
                    showExitDialog()
                }
            }
        })
    }

    /**
     * Runs on the IO dispatcher, and an empty stored password is first replaced by a random PIN.
     * Non-premium users get require_password forced to false, so the server password is updated
     * only for premium users who enabled it.
     */
    private fun initPasswordSettings() {
        lifecycleScope.launch(DispatcherProvider.ioDispatcher) {
            val prefs = AppState.prefs
            if (prefs.getString("password", "")!!.isEmpty()) {
                prefs.putString("password", generateRandomPin().toString())
            }
            if (!PremiumHelper.isPremiumPurchased()) {
                prefs.putBoolean("require_password", false)
            }
            if (prefs.getBoolean("require_password", false)) {
                var password = prefs.getString("password", "")
                // A password under four characters, such as a three-digit value, is replaced by
                // old_password (1111 when that is absent). It is saved back before being passed to
                // IpCameraHttpServer.
                if (password!!.length < 4) {
                    password = prefs.getString("old_password", "1111")
                    prefs.putString("password", password)
                }
                IpCameraHttpServer.updatePassword(password)
            }
        }
    }


    /**
     * Order matters here. Orientation is set before inflating, and binding must be assigned before
     * setupLocaleAndImages and the click listeners use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = AppHelper.getScreenOrientation(this)
        binding = ActivityStartConnectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupLocaleAndImages()
        initAppUpdate()
        PremiumHelper.saveScreenSize(this)
        setupBilling()
        setupClickListeners()
        registerBackHandler()
        installSecurityProvider()
        initPasswordSettings()
    }



    /**
     * All release steps share one try, so an exception from an earlier step skips the later ones
     * and is only logged. The finally block still clears all four references, which makes later
     * callbacks such as onProviderInstallFailed return early.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            billingClient?.endConnection()
            BillingRestorer.setBillingRestoreInterface(null)
            appUpdateManager?.completeUpdate()
        } catch (e: Exception) {
            Log.d("TAG", "Exception: ${e.localizedMessage}")
        } finally {
            dialog = null
            billingClient = null
            appUpdateManager = null
            apiAvailability = null
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismisses whichever dialog is currently held in dialog.
        dialog?.dismiss()
    }

    override fun onPostResume(){
        super.onPostResume()
        // The retry runs at most once per failed dialog, because the flag is cleared on every
        // post-resume.
        if (needsProviderRetry) {
            installSecurityProvider()
        }
        needsProviderRetry = false
    }

    override fun onResume() {
        super.onResume()
        // Once BillingRestorer sets restored, this instance finishes and a fresh
        // StartConnectionActivity is started. The flag is cleared first so the new instance does
        // not restart again.
        if (BillingRestorer.restored) {
            BillingRestorer.restored = false
            finish()
            startActivity(Intent(this@StartConnectionActivity, StartConnectionActivity::class.java))
        }
        AppState.isLocked = false
        AppState.isChecked = false

        // Premium users get the promotional views hidden, and everyone else sees them.
        if (PremiumHelper.isPremiumPurchased()) {
            setLayoutVisibility( View.GONE)
        } else {
            setLayoutVisibility(View.VISIBLE)
        }
    }


    /**
     * Each purchase callback sets its own boolean pref. The ids map as primary to premium_monthly,
     * secondary to premium_annual, third to lifetime and fourth to adfree.
     */
    override fun onFourthPurchased() {
        AppState.prefs.putBoolean("is_ad_free_service_available", true)

    }
    override fun getSecondaryProductId(): String {
        return "premium_annual"

    }
    override fun getThirdProductId(): String {
        return "lifetime"

    }
    override fun getPrimaryProductId(): String {
        return "premium_monthly"

    }
    /**
     * Returns the client built in setupBilling, or null before it runs and after onDestroy.
     */
    override fun getBillingClient(): BillingClient? {
        return billingClient

    }
    override fun onThirdPurchased() {
        AppState.prefs.putBoolean("is_lifetime_purchase_available", true)


    }

    override fun getActivity(): Activity {
        return this
    }

    override fun getFourthProductId(): String {
        return "adfree"

    }

    override fun onSecondaryPurchased() {
        AppState.prefs.putBoolean("is_premium_anually_avail", true)

    }

    override fun onPrimaryPurchased() {
        AppState.prefs.putBoolean("is_premium_monthly_avail", true)
    }

    private fun showNoNetworkDialog() {
        dialog = CustomDialog(
            this,
            resources.getString(R.string.no_network_error),
            resources.getString(R.string.no_network),
            resources.getString(R.string.ok),
            "",
            object : CustomDialog.ButtonListener {
                override fun onConfirm() {
                    dialog?.dismiss()
                    // Confirming finishes every activity in the task, while cancelling only
                    // dismisses.
                    finishAffinity()
                }

                override fun onCancel() {
                    dialog?.dismiss()
                }
            }
        )
        dialog?.show()
    }


    override fun onRestoreFailed() {
        // Posts to the UI thread because it changes view visibility. A failed restore resets the
        // purchase flags and shows the premium views.
        runOnUiThread {
            PremiumHelper.resetPurchaseFlags()
            setLayoutVisibility(View.VISIBLE)
        }
    }

    /**
     * Padding changes only when hiding. On a phone, the title gets 20 px top and 15 px right
     * padding, and on a tablet the right padding is 20 px. Showing the views again leaves the
     * padding as it was.
     */
    private fun setLayoutVisibility(visibility: Int) {
        binding.premiumSeparator?.visibility = visibility
        binding.premiumBanner.visibility = visibility
        binding.premiumLabel.visibility = visibility
        if (visibility == View.GONE) {
            val rightPadding = if (ScreenUtils.isTablet(this)) 20 else 15
            binding.bannerImage.setPadding(0, 20, 0, 10)
            binding.nightImage.setPadding(0, 20, 0, 10)
            binding.titleText.setPadding(0, 20, rightPadding, 0)
            binding.subtitleText?.setPadding(0, 20, rightPadding, 0)
            binding.descriptionText.setPadding(0, 20, rightPadding, 0)
        }
    }

    override fun onRestoreFinished() {
        // Re-reads the premium state after the restore and shows or hides the premium views to
        // match, on the UI thread.
        runOnUiThread {
            if (PremiumHelper.isPremiumPurchased()) {
                setLayoutVisibility(View.GONE)
            } else {
                setLayoutVisibility(View.VISIBLE)
            }
        }

    }
    /**
     * When PermissionHelper.isUserProfile is true, only the no-network dialog appears and nothing
     * is stored. Otherwise the type is saved in prefs and also sent as the connectiontype extra.
     * This screen then finishes, so back from NavigationDrawer does not return here.
     */
    private fun startConnection(connectionType: Int) {
        if (PermissionHelper.isUserProfile(this)) {
            showNoNetworkDialog()
            return
        }

        AppState.isLocked = false
        AppState.prefs.putInt("connectiontype", connectionType)

        val intent = Intent(this@StartConnectionActivity, NavigationDrawer::class.java)
        intent.putExtra("connectiontype", connectionType)
        startActivity(intent)
        finish()

    }

}
