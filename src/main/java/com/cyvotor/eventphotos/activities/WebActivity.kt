/*
 * getIntent puts the page address and the toolbar title into extras under private keys, and
 * onCreate reads them back after the toolbar and back button are set up. Because the keys are
 * private, callers have to build the intent through getIntent.
 */
package com.cyvotor.eventphotos.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebViewClient

import com.cyvotor.eventphotos.R

import kotlinx.android.synthetic.main.activity_web.*

/**
 * Shows one web page (the privacy policy or the terms of use) under the given title.
 */
class WebActivity : BaseActivity() {

    companion object {
        private const val URL = "url"
        private const val TITLE = "title"

        fun getIntent(context: Context, url: String, title: String): Intent {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(URL, url)
            intent.putExtra(TITLE, title)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        setupToolbar()
        setupBackButton()
        title = intent.getStringExtra(TITLE)

        // Links on the page open here rather than in a browser.
        webView.webViewClient = WebViewClient()
        // Without a url extra nothing is loaded and the page stays blank.
        intent.getStringExtra(URL)?.let { webView.loadUrl(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow only finishes, which returns to whichever screen started this
        // one.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getClassName(): String {
        return WebActivity::class.java.simpleName
    }
}
