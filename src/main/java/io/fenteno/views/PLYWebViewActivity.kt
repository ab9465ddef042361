/*
 * Opens a URL in a WebView that fills the activity. Callers build the launching intent with
 * newIntent, which stores the URL and title as extras that onCreate reads back.
 */
package io.fenteno.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows a web page from a presentation inside the app, titled with the given title.
 */
class PLYWebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE)
        val webView = WebView(this)
        // With a plain WebViewClient set, links the page follows load in this WebView instead of
        // going to another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // Without a URL extra the view stays blank.
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYWebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
    }
}
