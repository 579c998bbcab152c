/*
 * Shows subscription and premium-feature pages in a ViewPager2, with previous and next buttons and
 * a horizontal row of page indicators. newInstance packs the two lists and a start page into the
 * arguments. onCreateView then reads them back, builds the pager and the indicator list, registers
 * the page-change callback, jumps to the start page and wires the buttons. On each page change the
 * callback sets which controls are shown and records the position in the companion's selectedPage,
 * which every instance shares.
 */
package com.example.commoncodelibrary.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.example.commoncodelibrary.adapter.IndicatorAdapter
import com.example.commoncodelibrary.adapter.SubscriptionAdapter
import com.example.commoncodelibrary.databinding.UpgradeViewBinding
import com.example.commoncodelibrary.interfaces.SelectionListener
import com.example.commoncodelibrary.model.PremiumFeatureIntroPojo
import com.example.commoncodelibrary.model.SubscriptionPojo
import com.example.commoncodelibrary.utils.PermissionHelper

/**
 * Passes itself as the SelectionListener to both adapters, so a tap on an indicator or page can
 * call onItemSelected to move the pager.
 */
class UpgradeFeaturesFragment : Fragment(), SelectionListener {
    private lateinit var binding: UpgradeViewBinding
    private var subscriptionImages = ArrayList<SubscriptionPojo>()
    private var premiumFeatures = ArrayList<PremiumFeatureIntroPojo>()
    /**
     * Start page read from the arguments; onItemSelected ignores it when it is not below the
     * pager's item count.
     */
    private var pageToOpen = 0
    private var pagerAdapter: SubscriptionAdapter? = null
    private var indicatorAdapter: IndicatorAdapter? = null

    companion object {
        /**
         * Lives in the companion object, so one value is shared by all instances and is kept after
         * a fragment is destroyed.
         */
        private var selectedPage: Int = 0

        fun getSelectedPage(): Int {
           return selectedPage
        }

        fun setSelectedPage(page:Int){
            selectedPage = page
        }

        /**
         * The bundle keys written here must match the ones readArguments reads back.
         */
        fun newInstance(
            subscriptionImages: ArrayList<SubscriptionPojo>,
            premiumFeatureList: ArrayList<PremiumFeatureIntroPojo>,
            selectedPage: Int
        ): UpgradeFeaturesFragment {
            val upgradeFragment = UpgradeFeaturesFragment()
            val args = Bundle()
            args.putParcelableArrayList("arrayList", subscriptionImages)
            args.putParcelableArrayList("upgradefeatureArray", premiumFeatureList)
            args.putInt("pagetoOpen", selectedPage)
            upgradeFragment.arguments = args
            return upgradeFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = UpgradeViewBinding.inflate(layoutInflater, container, false)

        // readArguments must run first because both setup calls read the lists, and setupPager
        // must run before onItemSelected, which needs the pager's adapter.
        readArguments()
        setupPager()
        setupIndicator()
        setupPageListener()
        onItemSelected(pageToOpen)
        setupClickListeners()

        return binding.root
    }

    private fun readArguments() {
        // On API 33 and later the typed overload is used, and older levels use the untyped one; a
        // missing list becomes an empty ArrayList.
        subscriptionImages = if(PermissionHelper.SdkLevel.isAndroid13OrLater()) {
            requireArguments().getParcelableArrayList("arrayList", SubscriptionPojo::class.java)
        }
        else {
            requireArguments().getParcelableArrayList("arrayList")
        }
            ?: ArrayList()
        premiumFeatures = if(PermissionHelper.SdkLevel.isAndroid13OrLater()) {
            requireArguments().getParcelableArrayList(
                "upgradefeatureArray",
                PremiumFeatureIntroPojo::class.java
            )
        }
        else {
            requireArguments().getParcelableArrayList("upgradefeatureArray")
        }
            ?: ArrayList()

        // getInt gives 0 when the key is absent, so the first page opens.
        pageToOpen = requireArguments().getInt("pagetoOpen")

    }

    private fun setupPageListener() {
        binding.viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // With three pages, position 0 hides the previous button and the indicators, and
                // position 2 sets next to INVISIBLE, which keeps its layout space, unlike GONE.
                if (position == 0) {
                    binding.prevButton.visibility = View.GONE
                    binding.pageNumberList.visibility = View.GONE
                } else {
                    binding.prevButton.visibility = View.VISIBLE
                    binding.pageNumberList.visibility = View.VISIBLE
                }
                // With an empty list, size - 1 is -1, so no position matches and next stays
                // visible.
                if (position == subscriptionImages.size - 1) {
                    binding.nextButton.visibility = View.INVISIBLE
                } else {
                    binding.nextButton.visibility = View.VISIBLE
                }
                setSelectedPage(position)
                // Setting the same adapter again makes the list rebind every indicator row.
                refreshIndicator()
            }
        })
    }

    private fun setupClickListeners() {
        binding.nextButton.setOnClickListener { onNextClick(it) }
        binding.prevButton.setOnClickListener { onPreviousClick(it) }
    }

    private fun onNextClick(view: View) {
        // Passing false jumps without the scroll animation; the buttons are hidden at the ends, so
        // a click normally stays in range.
        binding.viewPager.setCurrentItem(binding.viewPager.currentItem + 1, false)
    }

    private fun onPreviousClick(view: View) {
        binding.viewPager.setCurrentItem(binding.viewPager.currentItem - 1, false)
    }

    private fun setupIndicator() {
        binding.pageNumberList.apply {
            this.layoutManager =
                LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
            // One indicator per subscription entry.
            indicatorAdapter = IndicatorAdapter(requireContext(), subscriptionImages.size, this@UpgradeFeaturesFragment)
            this.adapter = indicatorAdapter
        }
        // Stays hidden until the page callback selects a page other than the first.
        binding.pageNumberList.visibility = View.GONE
    }

    private fun setupPager() {
        pagerAdapter = SubscriptionAdapter(
            requireActivity(),
            subscriptionImages,
            premiumFeatures,
            this
        )
        // A null transformer removes any page transformation, so pages move without extra effects.
        binding.viewPager.setPageTransformer(null)
        binding.viewPager.adapter = pagerAdapter
        // The limit equals the item count, so every page stays created rather than being rebuilt
        // as the user pages.
        binding.viewPager.offscreenPageLimit = binding.viewPager.adapter!!.itemCount

    }

    fun getCurrentPage(): Int {
        return binding.viewPager.currentItem
    }

    /** The lifecycle state's ordinal: 0 once this fragment is destroyed. */
    fun getState(): Int = lifecycle.currentState.ordinal

    fun removeUpgradeFragment() {
        // commitAllowingStateLoss lets the removal go ahead even after the host state is saved, at
        // the cost of the removal possibly not surviving a restore.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    fun goToFirstPage() {
        // Uses the single-argument overload, so this move scrolls smoothly, unlike the button
        // jumps.
        binding.viewPager.setCurrentItem(0)
    }

    fun refreshIndicator() {
        binding.pageNumberList.adapter = indicatorAdapter
    }

    override fun onItemSelected(position: Int) {
        // Does nothing when there is no adapter yet or the position is at or past the item count.
        if (binding.viewPager.adapter != null && position < binding.viewPager.adapter!!.itemCount) {
            binding.viewPager.setCurrentItem(position, false)
        }
    }

}
