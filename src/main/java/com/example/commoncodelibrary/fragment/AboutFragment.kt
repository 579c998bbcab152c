/*
 * Shows an about screen with the app icon, name and version passed in as fragment arguments, plus
 * buttons for a Facebook page and a privacy policy. newInstance packs the values into the
 * arguments bundle, and onCreateView reads them back, fills the views and wires the listeners.
 * Both buttons share one click timestamp, so a tap on either blocks both for two seconds. Facebook
 * first tries an external viewer and falls back to ActivityWebView; the privacy policy always
 * opens in ActivityWebView.
 */
package com.example.commoncodelibrary.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.commoncodelibrary.R.string as StringResources
import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.databinding.AboutUsBinding

class AboutFragment : Fragment() {
    private lateinit var binding: AboutUsBinding
    private var lastClickTime: Long = 0
    private var title: String = ""
    private var version: String = ""
    private var imageRes: Int = 0

    companion object {
        /**
         * These keys must match the ones read back in onCreateView.
         */
        fun newInstance(title: String, version: String, imageSrc: Int): AboutFragment {
            val fragment = AboutFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("version", version)
            args.putInt("imageSrc", imageSrc)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AboutUsBinding.inflate(layoutInflater, container, false)
        // requireArguments throws if the fragment was created without a bundle; a missing string
        // key becomes the text "null" through toString, and a missing int becomes 0.
        title = requireArguments().getString("title").toString()
        version = requireArguments().getString("version").toString()
        imageRes = requireArguments().getInt("imageSrc")
        populateViews()
        setupClickListeners()
        return binding.root
    }

    private fun populateViews() {
        binding.appIcon.setImageResource(imageRes)
        binding.nameText.text = title
        binding.versionText.text = version
    }

    // Ignores clicks that come within two seconds of the last accepted one
    private fun isClickTooFast(): Boolean {
        // A click at 10000 ms is accepted and stored. One at 11500 is rejected (1500 < 2000)
        // without moving the stored time, and one at 12100 is accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
            return true
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return false
    }

    private fun openFacebookPage() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(StringResources.facebook_page_link)))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(requireActivity(), ActivityWebView::class.java)
            intent.putExtra("links", getString(StringResources.facebook_page_link))
            intent.putExtra("title", getString(StringResources.follow_us_on_facebook))
            startActivity(intent)
        }
    }

    private fun openPrivacyPolicy() {
        val intent = Intent(requireActivity(), ActivityWebView::class.java)
        intent.putExtra("links", getString(StringResources.privacy_policy_link))
        intent.putExtra("title", getString(StringResources.privacy_policy))
        startActivity(intent)
    }

    private fun setupClickListeners() {
        binding.facebookButton.setOnClickListener {
            if (!isClickTooFast()) openFacebookPage()
        }
        binding.privacyPolicyButton.setOnClickListener {
            if (!isClickTooFast()) openPrivacyPolicy()
        }
    }
}
