/*
 * Shows the start-page splash ad straight away, with no agreement check and no SDK setup of its
 * own.
 */
package com.valrobex.adlibrary

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.adlibrary.util.AdConstants

class SplashActivityAD : AppCompatActivity() {
    private lateinit var adController: AdController
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val controller = AdController(this, AdConstants.START_PAGE)
        val frameAd: FrameLayout = findViewById(R.id.splashAd)
        adController = controller.setContainer(frameAd)
        adController.showAd()
    }
}
