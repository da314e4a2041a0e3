/*
 * Shows either a service agreement or a privacy policy, chosen by a string extra. getIntent stores
 * the enum name, and onCreate turns it back into an AgreementType to pick the title and content.
 * The service agreement is a string resource formatted with the app label and company name. The
 * privacy policy is a remote page loaded into the WebView. The WebView's lifecycle calls and back
 * navigation are forwarded from the activity.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R

class AgreementContentActivity : AppCompatActivity() {

    companion object {
        /**
         * Stores the enum's name rather than the enum itself. onCreate restores it with valueOf.
         */
        fun getIntent(context: Context, type: AgreementType): Intent {
            val intent = Intent(context, AgreementContentActivity::class.java)
            intent.putExtra(TYPE_KEY, type.name)
            return intent
        }

        private const val TYPE_KEY = "agreement_flag"

        private const val companyName = "示例科技有限公司"

        private const val email = "support@mail.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_content_base)
        ImmersionBar.with(this).init()
        // A missing extra falls back to fuwu. A string that matches no constant makes valueOf
        // throw IllegalArgumentException.
        val agreementType = intent.getStringExtra(TYPE_KEY)?.let { AgreementType.valueOf(it) } ?: AgreementType.fuwu
        when (agreementType) {
            AgreementType.yinsi -> {
                findViewById<TextView>(R.id.titleText).text = "隐私政策"
                yinSi()
            }

            AgreementType.fuwu -> {
                findViewById<TextView>(R.id.titleText).text = "服务协议"
                fuwu()
            }
        }
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
    }

    private fun fuwu() {
        // Format arguments are the app label then companyName, and their order must match the
        // placeholders in userAgreement.
        findViewById<TextView>(R.id.agreementContent).text = getString(
            R.string.userAgreement,
            packageManager.getApplicationLabel(applicationInfo),
            companyName
        )
    }

    //隐私政策
    private fun yinSi() {
        // Only the privacy-policy branch shows the WebView. The service agreement is shown in the
        // TextView.
        findViewById<WebView>(R.id.webView).visibility =
            View.VISIBLE
        initWebView()
    }

    private fun initWebView() {
        findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        val webSettings = findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true
        // mixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false// 隐藏缩放按钮
        webSettings.domStorageEnabled = true // 设置可以使用 localStorage
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE // 关闭WebView中缓存
        webSettings.allowFileAccess = true// 可以读取文件
        webSettings.javaScriptCanOpenWindowsAutomatically = true  // 支持通过JS打开新窗口
        webSettings.loadsImagesAutomatically = true// 自动加载图片
        webSettings.defaultTextEncodingName = "utf-8"// 设置编码格式

        //设置webViewClient
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {}
        // The query string passes the app label and BaseConstant.packageName to the policy page.
        findViewById<WebView>(R.id.webView).loadUrl(
            "https://policy.example/android/privacy_policy.html?app_name=${packageManager.getApplicationLabel(applicationInfo)}&pack_name=${BaseConstant.packageName}"
        )
    }

    override fun onResume() {
        super.onResume()
        // WebView.onResume undoes the pause applied in onPause.
        findViewById<WebView>(R.id.webView).onResume()
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView's extra processing, such as animations, while the activity is not in
        // front.
        findViewById<WebView>(R.id.webView).onPause()
    }

    override fun onBackPressed() {
        // Back first steps through the page history. With no history, as on the service agreement
        // where nothing is loaded, it closes the activity.
        if (findViewById<WebView>(R.id.webView).canGoBack()) findViewById<WebView>(R.id.webView).goBack() else finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After destroy the WebView must not be used again.
        findViewById<WebView>(R.id.webView).destroy()
    }
}
