/*
 * Builds a subscription screen list. The first row is a header holding a nested vertical list of
 * premium features, and every later row shows one subscription item. getItemViewType marks
 * position 0 as the header. onCreateViewHolder inflates the matching binding, and onBindViewHolder
 * dispatches on the holder's class. The header hands the feature list and the selection listener
 * to UpgradeFeatureAdapter, while item rows read itemList at their own adapter position.
 */
package com.example.commoncodelibrary.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.commoncodelibrary.R.string as StringResources
import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.databinding.SubscribeFeatureItemBinding
import com.example.commoncodelibrary.databinding.UpgradeScreenFeaturesBinding
import com.example.commoncodelibrary.interfaces.SelectionListener
import com.example.commoncodelibrary.model.PremiumFeatureIntroPojo
import com.example.commoncodelibrary.model.SubscriptionPojo

class SubscriptionAdapter(
    private val activity: Activity,
    private val itemList: ArrayList<SubscriptionPojo>,
    private val arrayUpgradeFeature: ArrayList<PremiumFeatureIntroPojo>,
    private val listener: SelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and tested again in onCreateViewHolder.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    /**
     * Only position 0 is the header; every other position is an item row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER else TYPE_ITEM
    }

    /**
     * The row count includes the header row, so 4 items give a header at 0 and item rows at
     * positions 1 to 3, bound to itemList[1] through itemList[3].
     */
    override fun getItemCount(): Int = itemList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header row ignores position, while item rows index itemList with the same adapter
        // position the header occupies slot 0 of.
        when (holder) {
            is UpgradeViewHolder -> {
                holder.bind(activity, arrayUpgradeFeature, listener)
            }
            is SubscriptionViewHolder -> {
                holder.bind(activity, itemList[position], position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            val itemBinding =
                UpgradeScreenFeaturesBinding.inflate(layoutInflater, parent, false)
            UpgradeViewHolder(itemBinding)
        } else {
            val itemBinding =
                SubscribeFeatureItemBinding.inflate(layoutInflater, parent, false)
            SubscriptionViewHolder(itemBinding)
        }
    }

    class SubscriptionViewHolder(private val binding: SubscribeFeatureItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Opens the in-app web view, sending the link string resource under "links" and a fixed
         * title under "title".
         */
        class WebLinkSpan(private val activity: Activity) : ClickableSpan() {
            override fun onClick(p0: View) {
                val intent = Intent(activity, ActivityWebView::class.java)
                intent.putExtra("links", activity.resources.getString(StringResources.fml_link))
                intent.putExtra("title", "FTP Manager Lite")
                activity.startActivity(intent)
            }

            /**
             * Keeps the default link drawing from the superclass, then forces an underline.
             */
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }

        fun bind(activity: Activity, item: SubscriptionPojo, position: Int) {
            binding.featureIcon.setImageResource(item.icon)
            binding.featureTitle.text = item.title
            binding.featureSubtitle.text = item.subTitle

            // Make the web address in the third item's subtitle clickable
            if (position == 2 && item.subTitle.contains("www.vendor.example")) {
                val spannableString =
                    SpannableString(item.subTitle)
                val simpleWebLinkSpan = WebLinkSpan(activity)
                val indexStart: Int =
                    item.subTitle.indexOf("www.vendor.example")
                // The end index is exclusive, so a start of 10 and an address length of 18 give a
                // span covering characters 10 through 27.
                val indexEnd: Int = indexStart + "www.vendor.example".length
                // With exclusive-exclusive, text inserted at either edge does not grow the span.
                spannableString.setSpan(simpleWebLinkSpan, indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.featureSubtitle.text = spannableString
                // Without LinkMovementMethod the ClickableSpan gets no taps; the transparent
                // highlight hides the pressed tint.
                binding.featureSubtitle.movementMethod = LinkMovementMethod.getInstance()
                binding.featureSubtitle.highlightColor = Color.TRANSPARENT
            }
            // Premium rows fade the icon from opaque to invisible over one second, then back,
            // without end; other rows use GONE so the icon takes no space.
            if (item.isPremium) {
                binding.premiumIcon.visibility = View.VISIBLE
                val blinkAnimation =
                    AlphaAnimation( 1f, 0.0f)
                blinkAnimation.duration = 1000L
                blinkAnimation.interpolator = LinearInterpolator()
                // Set repeat count to infinite
                blinkAnimation.repeatCount = Animation.INFINITE
                // Set repeat mode to reverse
                blinkAnimation.repeatMode = Animation.REVERSE
                binding.premiumIcon.startAnimation(blinkAnimation)
            } else {
                binding.premiumIcon.visibility = View.GONE
            }

        }
    }

    class UpgradeViewHolder(private val binding: UpgradeScreenFeaturesBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Each bind installs a new LinearLayoutManager and a new UpgradeFeatureAdapter on the
         * nested list.
         */
        fun bind(
            activity: Activity,
            arrayUpgradeFeature: ArrayList<PremiumFeatureIntroPojo>,
            listener: SelectionListener
        ) {
            binding.rvIntro.apply {
                layoutManager = LinearLayoutManager(activity)
                adapter = UpgradeFeatureAdapter(activity, arrayUpgradeFeature, listener)
            }
        }
    }
}
