/*
 * Shows an app's name, title and icon with a button that shares a plain-text message through the
 * system chooser. newInstance packs the values into arguments. onCreateView copies them into
 * fields, binds the views and wires the button. Button clicks pass a two-second throttle before
 * shareApp runs.
 */
package com.example.commoncodelibrary.fragment

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.commoncodelibrary.databinding.ShareAppBinding

public class ShareFragment: Fragment() {
    private var name: String = ""
    private var title: String = ""
    private var iconRes = 0
    private var subject = ""
    private var shareMessage = ""
    private lateinit var binding: ShareAppBinding

    companion object {
        /**
         * The keys written here must match the keys read in onCreateView.
         */
        fun newInstance(name: String, title: String, iconRes: Int, subject: String, shareMessage: String): ShareFragment {
            val shareFragment = ShareFragment()
            val bundle = Bundle()
            bundle.putString("name", name)
            bundle.putString("title", title)
            bundle.putInt("icon", iconRes)
            bundle.putString("subject", subject)
            bundle.putString("sharemsg", shareMessage)
            shareFragment.arguments = bundle
            return shareFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ShareAppBinding.inflate(layoutInflater,container,false)
        // Missing string keys become the text "null" through the template; a missing icon reads as
        // 0.
        name = "${requireArguments().getString("name")}"
        title = "${requireArguments().getString("title")}"
        iconRes = requireArguments().getInt("icon")
        subject = "${requireArguments().getString("subject")}"
        shareMessage =  "${requireArguments().getString("sharemsg")}"
        bindContent()
        setClickListeners()
        return binding.root
    }

    private fun setClickListeners() {
        binding.shareButton.setOnClickListener {
            if (isRapidClick()) {
                return@setOnClickListener
            } else {
                shareApp()
            }
        }
    }

    /**
     * Shared across clicks; it moves only when a click is accepted.
     */
    private var lastClickTime: Long = 0

    // Treats a click within two seconds of the last accepted one as a repeat.
    private fun isRapidClick(): Boolean {
        // Example: a click at 10,000 ms is accepted. A click at 11,500 ms (difference 1,500) is
        // dropped without moving lastClickTime. A click at 12,100 ms (difference 2,100) is
        // accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
            return true
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return false
    }

    private fun shareApp() {
        Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareMessage)
            type = "text/plain"
            // Inside apply, this refers to the Intent, while startActivity is the fragment's. The
            // chooser gets no title.
            startActivity(Intent.createChooser(this, null))
        }
    }

    private fun bindContent() {
        binding.run {
            appName.text = name
            shareTitleText.text = title
            appIcon.setImageResource(iconRes)
        }
    }
}
