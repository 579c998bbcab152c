/*
 * Shows a web page in a WebView, with the header title and the URL taken from the launching
 * intent's "title" and "links" extras. onCreate inflates the binding, routes both system back and
 * the back button to finish, then sets up the views, configures the WebView and loads the URL. The
 * WebView is configured before loading so its clients are attached in time for the first page. The
 * WebViewClient shows the loading layout when a page starts and hides it when the page finishes.
 */
package com.example.commoncodelibrary.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.example.commoncodelibrary.databinding.WebViewBinding

class ActivityWebView : AppCompatActivity() {
    lateinit var binding: WebViewBinding

    companion object {
        /**
         * Ends the given activity; it serves as the back button's click handler.
         */
        private fun finishOnClick(activity: ActivityWebView, view: View) {
            activity.finish()
        }
    }

    /**
     * Enabled from creation, so every system back press closes the screen rather than stepping
     * back through the WebView's page history.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        supportActionBar?.hide()

        setupViews()
        configureWebView()
        loadUrlFromIntent()
    }

    private fun setupViews() {
        binding.backButton.setOnClickListener {
            finishOnClick(this, it)
        }
        // When either the extras or the "title" extra is missing, the title text keeps whatever
        // the layout gave it.
        intent.extras?.let {
            val title = it.getString("title")
            title?.let { headerTitle ->
                binding.titleText.text=headerTitle
            }
        }
    }

    private fun configureWebView() {
        binding.webView.apply {
            with(settings) {
                // JavaScript and DOM storage are on, so pages that depend on scripts or web
                // storage can run.
                loadsImagesAutomatically = true
                javaScriptEnabled = true
                domStorageEnabled = true
            }
            webChromeClient = createChromeClient()
            setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY)
            webViewClient = createWebViewClient()
        }
    }

    private fun createChromeClient() = JsDialogWebChromeClient()

    private fun createWebViewClient() = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Runs at the start of each navigation, so the loading layout reappears for every new
            // page, not only the first one.
            binding.loadingLayout.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            binding.loadingLayout.visibility = View.GONE
            // The WebView is revealed on each finished page, so until the first load completes it
            // keeps the visibility the layout gave it.
            binding.webView.visibility = View.VISIBLE
            super.onPageFinished(view, url)
        }
    }

    private fun loadUrlFromIntent() {
        // With no extras or no "links" extra, nothing is loaded and the WebView stays empty.
        intent.extras?.let {
            val link = it.getString("links")
            link?.let { url ->
                binding.webView.loadUrl(url)
            }
        }
    }
}
