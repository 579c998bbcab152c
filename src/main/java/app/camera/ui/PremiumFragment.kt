package app.camera.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.ads.AppState.INSTANCE as AppState
import app.ads.AppHelper as PremiumContent
import app.camera.databinding.PremiumBinding
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.example.commoncodelibrary.billing.BillingManager.INSTANCE as BillingManager
import com.example.commoncodelibrary.dialogs.PlayStoreDialogs.instance as PlayStoreDialogs
import com.example.commoncodelibrary.fragment.UpgradeFeaturesFragment
import com.example.commoncodelibrary.interfaces.PurchaseView
import com.example.commoncodelibrary.utils.AppHelper
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import com.example.commoncodelibrary.utils.NetworkUtils
import com.galdara.R
import com.galdara.screens.NavigationDrawer
import com.galdara.screens.StartConnectionActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PremiumFragment : Fragment(R.layout.premium_activity), PurchaseView {

    lateinit var binding: PremiumBinding
    private var lastNavigationTime = 0L

    private var billingClient: BillingClient? = null
    private var hostActivity: Activity? = null
    private lateinit var productList: List<*>

    private var productFragment: UpgradeFeaturesFragment? = null

    private var lastClickTime = 0L
    private var billingStarted = false

    private fun setupBillingIfNeeded() {
        if (billingClient == null) {
            createBillingClient()
        }
    }

    private fun returnToDrawer() {
        (productFragment?.takeIf {
            it.getState() != 0
        })?.removeUpgradeFragment()
        (context as NavigationDrawer).updateNavHeader()
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    private fun createBillingClient() {
        val pendingParams = PendingPurchasesParams.newBuilder()
            .enablePrepaidPlans()
            .enableOneTimeProducts()
            .build()
        val billingParams = BillingClient.newBuilder(requireContext())
            .setListener(BillingManager.purchasesUpdatedListener)
            .enablePendingPurchases(pendingParams)
            .build()
        billingClient = billingParams
        BillingManager.initialize(this)
    }

    private fun checkBillingAvailability() {
        if (isAdded) {
            if (AppHelper.isPlayStoreInstalled(requireActivity()))
                PlayStoreDialogs.showGoogleSignInDialog(requireActivity())
            else
                PlayStoreDialogs.showPlayStoreDisabledDialog(requireActivity())
        }
    }

    private fun isClickThrottled(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < 1000L) return true
        lastClickTime = now
        return false
    }

    private fun startPurchaseCoroutine(productIndex: Int) {
        viewLifecycleOwner.lifecycleScope.launch(DispatcherProvider.mainDispatcher) {
            try {
                // Check network availability before doing anything
                val hasNetwork = withContext(DispatcherProvider.ioDispatcher) {
                    NetworkUtils.isWifiInternetAvailable(requireContext())
                }

                if (hasNetwork) {
                    // Network is ok - check billing client state
                    val client = billingClient
                    if (client != null && client.isReady()) {
                        BillingManager.startPurchase(productIndex)
                    } else {
                        // Billing not available - show Google Play dialog
                        checkBillingAvailability()
                    }
                } else {
                    // No network - show error dialog
                    PlayStoreDialogs.showConnectionErrorDialog(requireActivity()) {
                        startPurchaseCoroutine(productIndex)
                    }
                }
            } catch (e: NullPointerException) {
                Log.d("TAG", "Exception: ${e.localizedMessage}")
            } catch (e: UninitializedPropertyAccessException) {
                Log.d("TAG", "Exception: ${e.localizedMessage}")
            }
        }
    }

    private fun setupClickListeners() {
        binding.monthlyButton.setOnClickListener { onMonthlyClick(it) }
        binding.yearlyButton.setOnClickListener { onYearlyClick(it) }
    }

    private fun onMonthlyClick(v: View) {
        if (!isClickThrottled()) {
            startPurchaseCoroutine(productIndex = BillingManager.monthIndex)
        }
    }

    private fun onYearlyClick(v: View) {
        if (!isClickThrottled()) {
            startPurchaseCoroutine(BillingManager.yearIndex)
        }
    }

    private fun showProductList() {
        val plans = PremiumContent.getSubscriptionPlans(requireActivity())
        val features = PremiumContent.getPremiumFeatures(requireActivity())
        productFragment =
            UpgradeFeaturesFragment
                .newInstance(
                    plans,
                    features,
                    0
                )
        productFragment?.let {
            requireActivity().supportFragmentManager
                .beginTransaction()
                .replace(R.id.upgradeFeaturesContainer, it)
                .commit()
        }
    }

    private fun enableButtons() {
        binding.monthlyButton.isEnabled = true
        binding.yearlyButton.isEnabled = true
    }

    private fun showPrices(monthlyPrice: String, yearlyPrice: String) {
        binding.monthlyButton.setText(monthlyPrice)
        binding.yearlyButton.setText(yearlyPrice)
        hideProgress()
    }

    override fun onFourthPurchased() {
        AppState.prefs.putBoolean("is_ad_free_service_available", true)
    }

    override fun getSecondaryProductId(): String {
        return "premium_annual"
    }

    override fun getBillingClient(): BillingClient? {
        return billingClient
    }

    override fun getThirdProductId(): String {
        return "lifetime"
    }

    override fun getAttachedActivity(): Activity? {
        return if (isAdded) return requireActivity() else null
    }

    override fun onThirdPurchased() {
        AppState.prefs.putBoolean("is_lifetime_purchase_available", true)
    }

    override fun getFourthProductId(): String {
        return "adfree"
    }

    override fun onSecondaryPurchased() {
        AppState.prefs.putBoolean("is_premium_anually_avail", true)
    }

    override fun getProductDetailsList(): List<*>? {
        return if (isAdded) return productList else null
    }

    override fun getPrimaryProductId(): String {
        return "premium_monthly"
    }

    override fun onPrimaryPurchased() {
        AppState.prefs.putBoolean("is_premium_monthly_avail", true)
    }

    override fun onPurchaseUpdated() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastNavigationTime > 1000L) {
            if (isAdded) {
                requireActivity().runOnUiThread {
                    returnToDrawer()
                }
            } else {
                val currentActivity = hostActivity
                if (currentActivity == null)
                else {
                    startActivity(Intent(currentActivity, StartConnectionActivity::class.java))
                    hostActivity?.finish()
                }
            }
        }
    }

    override fun setProductDetailsList(productList: List<*>) {
        this.productList = productList
    }


    override fun hideProgress() {
        if (isAdded) {
            requireActivity().runOnUiThread {
                enableButtons()
            }
        }
    }

    override fun setPrices(monthly: String, yearly: String) {
        requireActivity().runOnUiThread {
            showPrices(monthly, yearly)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = PremiumBinding.inflate(layoutInflater, container, false)
        hostActivity = requireActivity()
        requireActivity().setTitle(getString(R.string.remove_ads))
        showProductList()
        setupClickListeners()

        return binding.root
    }

    fun getProductFragment(): UpgradeFeaturesFragment? = productFragment

    fun beginBillingSetup() {
        if (!billingStarted && isAdded) {
            billingStarted = true
            requireActivity().runOnUiThread { setupBillingIfNeeded() }
        }
    }

    fun endBillingSetup() {
        if (isAdded) {
            billingStarted = false
            hideProgress()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            this.productFragment = null
            this.billingClient?.endConnection()
            BillingManager.setBillingMethods(null)
            this.billingClient = null
            this.hostActivity = null
        } catch (e: NullPointerException) {
            Log.d("TAG", "e = ${e.localizedMessage}")
        } catch (e: UninitializedPropertyAccessException) {
            Log.d("TAG", "e = ${e.localizedMessage}")
        }

    }

    override fun onResume() {
        super.onResume()
        if (NetworkUtils.isWifiInternetAvailable(requireContext())) {
            billingStarted = true
            createBillingClient()
        }
    }
}
