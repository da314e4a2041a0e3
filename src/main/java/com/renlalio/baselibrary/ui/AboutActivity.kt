/*
 * Fills an about screen. It sets up ImmersionBar, a fixed title and a back button that finishes
 * the activity. It shows the app's version name, its label and its launcher icon, loaded through
 * Glide. It sets fixed text on the beian view, and tapping that view opens a web page through
 * ACTION_VIEW.
 */
package com.renlalio.baselibrary.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.R

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        ImmersionBar.with(this).init()
        val titleText = findViewById<TextView>(R.id.titleText)
        titleText.text = "关于我们"
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
        val packageManager = packageManager
        // Reads this app's own package, so the lookup targets the running package. If versionName
        // is null, the TextView shows empty text.
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        findViewById<TextView>(R.id.version).text = info.versionName
        findViewById<TextView>(R.id.appName).text = applicationInfo.loadLabel(packageManager)
        Glide.with(this).load(R.drawable.ic_launcher).into(findViewById<ImageView>(R.id.iv_icon))

        findViewById<TextView>(R.id.beian).apply {
            text = "粤ICP备19028523号-13A"
            setOnClickListener {
                // The implicit ACTION_VIEW intent lets the system choose an app to open the https
                // page.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://beian.miit.gov.cn")
                startActivity(intent)
            }
        }
    }
}
