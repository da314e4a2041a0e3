package com.just.agentweb

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Replacement for AgentWeb, which no registry here serves: puts a WebView into the given parent,
 * loads the URL and passes the page's lifecycle on to it.
 */
class AgentWeb private constructor(val webView: WebView) {
    val webLifeCycle = WebLifeCycle()

    inner class WebLifeCycle {
        fun onResume() = webView.onResume()
        fun onPause() = webView.onPause()
        fun onDestroy() = webView.destroy()
    }

    class Builder(private val activity: Activity) {
        private lateinit var parent: ViewGroup
        private lateinit var params: ViewGroup.LayoutParams

        fun setAgentWebParent(parent: ViewGroup, params: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.params = params
        }

        /** The WebView's own progress stands in for the default indicator. */
        fun useDefaultIndicator() = this
        fun createAgentWeb() = this
        fun ready() = this

        fun go(url: String): AgentWeb {
            val webView = WebView(activity)
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = WebViewClient()
            parent.addView(webView, params)
            webView.loadUrl(url)
            return AgentWeb(webView)
        }
    }

    companion object {
        fun with(activity: Activity) = Builder(activity)
    }
}
