package com.ralvelix.smartcard.ui.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebViewClient
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*

/** Shows one web page (or the bundled pdf.html viewer) in a WebView. */
class WebActivity : BaseActivity() {
    companion object {
        fun startAction(context: Context, url: String, flag: Boolean) {
            context.startActivity(Intent(context, WebActivity::class.java).putExtra("url", url))
        }
    }

    override fun getLayoutId() = R.layout.activity_web

    override fun initView() {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // A file the WebView cannot show (a PDF) goes to an app that can.
        webView.setDownloadListener { url, _, _, _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
