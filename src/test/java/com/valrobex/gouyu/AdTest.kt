/*
 * Checks where and whether ads appear. Each test stores per-page slot configs in SPUtil, sets each
 * SDK's static init flag by reflection, then collects the ad views that became visible. An ad view
 * is found as a visible TextView reading 广告, and its background colour is compared against the
 * constants below, so the tests compare sets of colours. The timing rules are driven by the main
 * looper's clock and by timestamps written into SPUtil.
 */
package com.valrobex.gouyu

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.qq.e.comm.managers.GDTAdSdk
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.utils.SPUtil
import com.valrobex.adlibrary.ExitDialog
import com.valrobex.adlibrary.SplashActivity
import com.valrobex.adlibrary.SplashActivityAD
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.adlibrary.util.AdConstants
import com.valrobex.gouyu.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** The ads: later-run and hot-start splash, page ads, reward video, exit dialog. */
class AdTest : AppTest() {
    // the stand-ins' placeholder colours tell which source filled it
    private val ttSplash = 0xFFE53935
    private val gdtBanner = 0xFFFB8C00
    private val ttBanner = 0xFFFDD835
    private val gdtNative = 0xFF43A047
    private val ttNative = 0xFF00897B
    private val ttInsert = 0xFF6D4C41
    private val none = emptySet<Long>()
    private val sp get() = SPUtil.getInstance()

    /**
     * Builds one slot's JSON, with adPercent ordered like adOrigin. For example, slot("gdt", on =
     * false) gives {"status":false,"times":0,"adOrigin":["gdt","toutiao"],"adPercent":[100,0]}.
     */
    private fun slot(source: String, on: Boolean = true, times: Int = 0) =
        """{"status":$on,"times":$times,"adOrigin":["gdt","toutiao"],"adPercent":${if (source == "gdt") "[100,0]" else "[0,100]"}}"""

    /**
     * Stores the slots as one JSON object under the page name. For example, page("dog_page",
     * "banner_screen" to s) stores {"banner_screen":s}.
     */
    private fun page(name: String, vararg slots: Pair<String, String>) =
        sp.putString(name, slots.joinToString(",", "{", "}") { "\"${it.first}\":${it.second}" })

    // SDK init state is static; an SDK not initialised reports no ad
    private fun sdks(gdt: Boolean, tt: Boolean) {
        // Writing the private static field sets the flag for every later ad request. Passing false
        // makes that SDK report no ad.
        for ((cls, on) in listOf(GDTAdSdk::class.java to gdt, TTAdSdk::class.java to tt))
            cls.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, on)
    }

    /**
     * The class name of the next activity the app started, or null. Each call consumes one started
     * intent.
     */
    private fun next() = nextStarted()?.component?.className


    /**
     * A view that is gone or invisible hides its whole subtree, so no ads under it are counted.
     */
    private fun ads(v: View): Set<Long> = when {
        v.visibility != View.VISIBLE -> none
        v is ViewGroup -> (0 until v.childCount).flatMap { ads(v.getChildAt(it)) }.toSet()
        // ColorDrawable.color is an Int, negative when alpha is 0xFF, and toLong sign-extends it.
        // Masking with 0xFFFFFFFF restores the positive value, so it equals the Long constants
        // such as 0xFFE53935.
        v is TextView && v.text == "广告" -> setOf((v.background as ColorDrawable).color.toLong() and 0xFFFFFFFF)
        else -> none
    }

    @Test
    fun laterRunShowsSplashAdThenHome() {
        sp.putBoolean("AGREEMENT_KEY", true)
        page("start_page", "spread_screen" to slot("toutiao"))
        sdks(gdt = false, tt = false)
        val splash = launch(SplashActivity::class.java)
        idle()
        // With the slot set to toutiao the splash ad fills the view, and home waits: nothing
        // starts until the clock has moved 3 s.
        assertEquals(setOf(ttSplash), ads(splash.findViewById(R.id.splashAd)))
        assertNull(nextStarted())
        idle(3000)
        assertEquals(HomeActivity::class.java.name, next())
        assertTrue(splash.isFinishing)

        // splash switch off: no ad, home after 1 s
        page("start_page", "spread_screen" to slot("gdt", on = false))
        val again = launch(SplashActivity::class.java)
        idle(1000)
        assertEquals(none, ads(again.findViewById(R.id.splashAd)))
        assertEquals(HomeActivity::class.java.name, next())
    }

    @Test
    fun hotStartSplashAd() {
        sp.putBoolean(AdConstants.AD_SPLASH_STATUS, true)
        sp.putInt(AdConstants.AD_SPREAD_PERIOD, 3600)
        page("start_page", "spread_screen" to slot("gdt"))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Each trip sends home to the background and back, then returns the activity that move
        // started, if any.
        fun trip() = home.pause().stop().restart().resume().let { nextStarted() }

        assertNull(trip()) // back within the period
        sp.putInt(AdConstants.AD_SPREAD_PERIOD, 0)
        // With the period at 0 and showAd cleared, the first return starts nothing but sets
        // showAd. Only the return after it starts SplashActivityAD.
        LifecycleCallbacks.showAd = false
        assertNull(trip())
        assertTrue(LifecycleCallbacks.showAd)
        val intent = trip()
        assertEquals(SplashActivityAD::class.java.name, intent?.component?.className)

        // GDT has no ad: TT's splash stands in, then the screen closes
        sdks(gdt = false, tt = true)
        // Reuses the intent the hot start produced, so the screen opens as the app opened it.
        val ad = launch(SplashActivityAD::class.java, intent)
        idle()
        assertEquals(setOf(ttSplash), ads(ad.findViewById(R.id.splashAd)))
        assertFalse(ad.isFinishing)
        idle(3000)
        assertTrue(ad.isFinishing)
    }

    @Test
    fun pageBannerAndNativeAds() {
        sdks(gdt = true, tt = true)
        page("home_page", "banner_screen" to slot("gdt"))
        page("dog_page", "banner_screen" to slot("toutiao"), "native_screen" to slot("gdt"))
        val home = launch(HomeActivity::class.java)
        idle()
        // The pager keeps the fragments of neighbouring pages alive, so only the resumed one is
        // the page in view.
        fun current() = home.supportFragmentManager.fragments.single { it.id == R.id.viewPager && it.isResumed }.requireView()
        val homeBanner = current().findViewById<View>(R.id.bannerAd)
        assertEquals(setOf(gdtBanner), ads(homeBanner))

        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        val dog = current()
        // Scrolls to the list's last row before counting. The dog page must then show both its
        // toutiao banner and its GDT native ad.
        dog.findViewById<RecyclerView>(R.id.animalRecycler).run { scrollToPosition(adapter!!.itemCount - 1) }
        idle()
        assertEquals(setOf(ttBanner, gdtNative), ads(dog))

        // Signing in a vip user hides the ads already shown, on both pages, without reopening
        // either page.
        LoginBean.updateUserInfo("""{"id":40401,"vip":1}""")
        idle()
        assertEquals(View.GONE, homeBanner.visibility)
        assertEquals(none, ads(dog))
    }

    @Test
    fun pageAdRules() {
        sdks(gdt = false, tt = true)
        val act = launch(Activity::class.java)
        fun show(page: String, vararg slots: Pair<String, String>): Set<Long> {
            page(page, *slots)
            // Each call uses a fresh FrameLayout as both containers, so one page's ads are never
            // counted with the previous call's.
            val box = FrameLayout(act).also { act.setContentView(it) }
            AdController(act, page).setContainer(box).setBannerContainer(box).showAd()
            idle()
            return ads(box)
        }

        // The slot is switched off, so nothing is shown.
        assertEquals(none, show("p1", "banner_screen" to slot("toutiao", on = false)))
        // times are seconds: last banner 30 s ago
        val ago = System.currentTimeMillis() - 30_000
        // The key is "banner" plus the page name. A last banner 30 s ago is within times = 60, so
        // p2 shows none, and beyond times = 10, so p3 shows one.
        sp.putLong("bannerp2", ago)
        assertEquals(none, show("p2", "banner_screen" to slot("toutiao", times = 60)))
        sp.putLong("bannerp3", ago)
        assertEquals(setOf(ttBanner), show("p3", "banner_screen" to slot("toutiao", times = 10)))
        // GDT has no native ad: TT's takes its place
        assertEquals(setOf(ttNative), show("p4", "native_screen" to slot("gdt")))
        // An insert ad opens a dialog instead of filling the box, so it is looked for in that
        // dialog's window.
        show("p5", "insert_screen" to slot("toutiao"))
        assertEquals(setOf(ttInsert), ads(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun rewardVideo() {
        val act = launch(Activity::class.java)
        val done = mutableListOf<String>()
        // Each run sets the SDK flags and the slot's source, then records which callback fired
        // into [done].
        fun run(source: String, gdt: Boolean, tt: Boolean) {
            sdks(gdt, tt)
            page("setting_page", "incentive_video" to slot(source))
            AdController(act, "setting_page").showRewardVideoAd({ done += "$source done" }, { done += "$source error" })
            idle()
        }
        run("gdt", true, false)
        run("gdt", false, true)
        run("toutiao", false, true)
        run("toutiao", true, false)
        // The order shows that the slot's source decides: done when that SDK is initialised, error
        // when only the other one is.
        assertEquals(listOf("gdt done", "gdt error", "toutiao done", "toutiao error"), done)
    }

    @Test
    fun backClosesDrawerElseExitDialog() {
        sdks(gdt = true, tt = true)
        page("exit_page", "native_screen" to slot("gdt"))
        val home = launch(HomeActivity::class.java)
        val drawer = home.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The canvas matches the drawer's laid-out size. Drawing the window into it is what moves
        // the slide forward.
        val canvas = Canvas(Bitmap.createBitmap(drawer.width, drawer.height, Bitmap.Config.ARGB_8888))
        // the drawer slides only as frames are drawn
        fun slide() = repeat(10) { idle(50); home.window.decorView.draw(canvas) }
        home.findViewById<View>(R.id.openDraw).performClick()
        slide()
        assertTrue(drawer.isOpen)
        home.onBackPressed()
        slide()
        assertFalse(drawer.isOpen)
        // The first back only closes the drawer and opens no exit dialog.
        assertFalse(ShadowDialog.getLatestDialog() is ExitDialog)

        home.onBackPressed()
        idle()
        // A second back, with the drawer closed, opens the exit dialog, which shows the exit_page
        // native ad.
        val dialog = ShadowDialog.getLatestDialog() as ExitDialog
        assertEquals(setOf(gdtNative), ads(dialog.findViewById(R.id.frameAd)))
        dialog.findViewById<Button>(R.id.no).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(home.isFinishing)
        // No dismissed the dialog without finishing, so another back shows it again. Yes then
        // finishes home.
        home.onBackPressed()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.yes).performClick()
        assertTrue(home.isFinishing)
    }
}
