/*
 * Shows a full-screen WebView loading the address passed in the launching intent, with Back
 * walking the page history before closing the activity.
 */
package com.privonia.remote

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/** Abre no WebView a URL recebida no extra "url". */
class RemoteActivity : ComponentActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a url the activity finishes at once, so webView is never initialized.
        val url = intent.getStringExtra("url") ?: return finish()

        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets pages start audio or video without a user tap.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webViewClient = WebViewClient()
            webChromeClient = WebChromeClient()
        }
        setContentView(webView)
        webView.loadUrl(url)
    }

    /**
     * Back goes to the previous page while history exists, and only then closes the activity.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Finishing without a url leaves no WebView to destroy.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }
}
