/*
 * Handles JavaScript alert, confirm and prompt dialogs for a WebView. Each override returns
 * WebChromeClient's own result unchanged, so dialogs behave as the base class defines.
 * ActivityWebView installs it as its chrome client.
 */
package com.example.commoncodelibrary.activities

import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

class JsDialogWebChromeClient : WebChromeClient() {
    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult,
    ): Boolean = super.onJsAlert(view, url, message, result)

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult,
    ): Boolean = super.onJsConfirm(view, url, message, result)

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String,
        result: JsPromptResult,
    ): Boolean = super.onJsPrompt(view, url, message, defaultValue, result)
}
