/*
 * Drives SplashActivity through both answers to the first-run agreement. It waits for the ad
 * config to be stored in SPUtil before checking what starts next. Visible texts are printed from
 * each screen and the home window is drawn to a bitmap. The second test also checks that the
 * stored flag skips the dialog, and that a config reply for another package leaves the stored
 * values alone.
 */
package com.valrobex.gouyu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.SPUtil
import com.valrobex.adlibrary.R
import com.valrobex.adlibrary.SplashActivity
import com.valrobex.adlibrary.util.AdConstants
import com.valrobex.adlibrary.util.AdUtil
import com.valrobex.gouyu.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start (README): the host has created AppApplication; it launches the launcher
 * SplashActivity and goes on as a user would, through the first-run agreement to the home screen,
 * printing each screen and saving the home screen as a PNG.
 */
class AppStartTest : AppTest() {
    @Test
    fun firstRunAgreesAndReachesHome() {
        val splash = launch(SplashActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog() as AgreementDialog
        println("== SplashActivity, agreement dialog:\n" + texts(dialog.window!!.decorView).joinToString("\n"))
        dialog.findViewById<TextView>(R.id.yes).performClick()
        assertTrue(SPUtil.getInstance().getBoolean("AGREEMENT_KEY"))
        // Home starts only after the config request has stored the home page entry, and that reply
        // arrives off the main thread.
        waitFor { SPUtil.getInstance().getString(AdConstants.HOME_PAGE) != null }
        val intent = nextStarted()!!
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertTrue(splash.isFinishing)

        val home = launch(HomeActivity::class.java, intent)
        // Runs the looper once so the home screen settles before it is read.
        waitFor { true }
        val screen = home.window.decorView
        println("== HomeActivity:\n" + texts(screen).joinToString("\n"))
        assertTrue(texts(screen).containsAll(listOf("首页", "狗语", "猫语", "动物园")))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory and needs the target folder to exist.
        // Quality 100 is passed to the PNG encoder.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved target/home.png")
    }

    @Test
    fun disagreeClosesAndLaterRunsSkipTheDialog() {
        val splash = launch(SplashActivity::class.java)
        (ShadowDialog.getLatestDialog() as AgreementDialog).findViewById<TextView>(R.id.no).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(SPUtil.getInstance().getBoolean("AGREEMENT_KEY"))

        SPUtil.getInstance().putBoolean("AGREEMENT_KEY", true)
        // Clears the dialog from the disagreed launch, so the null check below only sees dialogs
        // from this launch.
        ShadowDialog.reset()
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        waitFor { SPUtil.getInstance().getString(AdConstants.START_PAGE) != null }
        // every page's config is stored; the splash page's switch and period too
        for (page in listOf("start_page", "home_page", "cat_page", "dog_page", "zoo_page", "exit_page", "setting_page")) {
            assertNotNull(page, SPUtil.getInstance().getString(page))
        }
        assertTrue(SPUtil.getInstance().getBoolean(AdConstants.AD_SPLASH_STATUS))
        assertTrue(again.findViewById<View>(R.id.splashAd) != null)

        // a reply without data (no config for that package) keeps what is stored
        SPUtil.getInstance().putString(AdConstants.HOME_PAGE, "kept")
        AdUtil.askADConfig(name = "com.example.other")
        // Each round idles the looper and then sleeps 20 ms, so the reply has at least about 1 s
        // to arrive before the stored value is checked.
        repeat(50) { waitFor { true }; Thread.sleep(20) }
        assertEquals("kept", SPUtil.getInstance().getString(AdConstants.HOME_PAGE))
    }
}
