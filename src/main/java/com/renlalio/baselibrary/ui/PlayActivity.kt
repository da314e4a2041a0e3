/*
 * Loads a URL passed through getIntent in a full-screen AgentWeb page and forwards the activity's
 * resume, pause and destroy events to it.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.AgentWeb

class PlayActivity : AppCompatActivity() {
    companion object {
        private const val URL_KEY = "url_key"
        fun getIntent(context: Context, url: String): Intent {
            val intent = Intent(context, PlayActivity::class.java)
            intent.putExtra(URL_KEY, url)
            return intent
        }
    }

    private var agentWeb: AgentWeb? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()
        // Falls back to a fixed page when the extra is absent.
        val payUrl = intent.getStringExtra(URL_KEY) ?: "http://www.baidu.com"
        // No layout is set, so the web view is attached to the window's content frame and fills
        // it.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(findViewById(android.R.id.content), LinearLayout.LayoutParams(-1, -1))//传入AgentWeb的父控件。
            .useDefaultIndicator()// 使用默认进度条
            .createAgentWeb()
            .ready()
            .go(payUrl)
    }

    override fun onResume() {
        super.onResume()
        agentWeb?.webLifeCycle?.onResume()
    }

    override fun onPause() {
        super.onPause()
        agentWeb?.webLifeCycle?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        agentWeb?.webLifeCycle?.onDestroy()
    }
}
