/*
 * Exercises the home screen: the tab strip's titles, icons and selection, and the drawer opened
 * from the first page's button. It also checks where each drawer entry leads, the user line driven
 * by sign-in state, and a screen recreated by its controller. The drawer only moves while frames
 * are drawn, so frames() draws sixty of them with the clock advanced 16 ms each before any drawer
 * state is checked. opens() reduces each started intent to the target class's short name plus any
 * agreement type, so a whole list of entries is compared in one assertion.
 */
package com.valrobex.gouyu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.ui.AboutActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.ui.SignActivity
import com.valrobex.gouyu.ui.activity.FeedBackActivity
import com.valrobex.gouyu.ui.activity.HomeActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** HomeActivity's four tabs, the drawer (first page only, the content slides with it), its entries and user line, a recreated screen. */
class HomeTest : AppTest() {
    /**
     * Each tab has a custom view holding its title and icon; to switch pages the tests click that
     * view's parent, the tab itself.
     */
    private fun HomeActivity.tab(i: Int) = tabs.getTabAt(i)!!.customView!!

    /** Clicks [view] and names the screen it started, with the agreement type if any. */
    private fun opens(view: View): String {
        view.performClick()
        val intent = nextStarted()!!
        // Agreement screens get their type appended, for example AgreementContentActivity plus
        // fuwu; other screens have no such extra, so nothing is added.
        return intent.component!!.className.substringAfterLast('.') + (intent.getStringExtra("agreement_flag") ?: "")
    }

    /** The host draws no frames: draw a second of them, as the drawer's slide runs in computeScroll while drawing. */
    private fun frames(home: HomeActivity) {
        // The bitmap matches the decor view's size, so each draw covers the whole window.
        val canvas = Canvas(Bitmap.createBitmap(home.window.decorView.width, home.window.decorView.height, Bitmap.Config.ARGB_8888))
        // Sixty frames of 16 ms is about 0.96 s of slide time.
        repeat(60) {
            idle(16)
            home.window.decorView.draw(canvas)
        }
    }

    @Test
    fun tabsDrawerAndItsEntries() {
        val home = launch(HomeActivity::class.java)
        waitFor { true }
        assertEquals(listOf("首页", "狗语", "猫语", "动物园"), (0..3).map { home.tab(it).findViewById<TextView>(R.id.tabItemTitle).text })
        assertEquals(listOf(R.drawable.selector_translation, R.drawable.selector_dog, R.drawable.selector_cat, R.drawable.selector_zoo),
            (0..3).map { shadowOf(home.tab(it).findViewById<ImageView>(R.id.tabItemIcon).drawable).createdFromResId })
        // Only the first tab starts selected, matching the pager's first page.
        assertEquals(listOf(true, false, false, false), (0..3).map { home.tab(it).isSelected })

        home.viewPager.findViewById<View>(R.id.openDraw).performClick()
        frames(home)
        assertTrue(home.drawerLayout.isDrawerOpen(GravityCompat.START))
        // A zero width would let the translation check below pass trivially.
        assertTrue(home.drawer.width > 0)
        // Once fully open, the content view is shifted right by the full drawer width.
        assertEquals(home.drawer.width.toFloat(), home.main_view.translationX)
        // Both member entries lead to the purchase screen, and the log-in entry leads to the
        // sign-in screen.
        assertEquals(
            listOf("AgreementContentActivityfuwu", "AgreementContentActivityyinsi", "AboutActivity", "FeedBackActivity",
                "OpenMemberActivity", "OpenMemberActivity", "SignActivity"),
            listOf(home.userProtocol, home.privacyStatement, home.aboutUs, home.feedback, home.vip_purchase,
                home.openMembers, home.logIn).map { opens(it) })

        // on another page the drawer is locked closed; back on the first it opens again
        (home.tab(1).parent as View).performClick()
        frames(home)
        assertFalse(home.drawerLayout.isDrawerOpen(GravityCompat.START))
        // Clicking the tab moves the pager to that page and selects the tab.
        assertEquals(listOf(1, true), listOf(home.viewPager.currentItem, home.tab(1).isSelected))
        assertEquals(LOCK_MODE_LOCKED_CLOSED, home.drawerLayout.getDrawerLockMode(GravityCompat.START))
        (home.tab(0).parent as View).performClick()
        frames(home)
        // Returning to the first page unlocks the drawer again.
        assertEquals(LOCK_MODE_UNLOCKED, home.drawerLayout.getDrawerLockMode(GravityCompat.START))
    }

    @Test
    fun userLineFollowsTheSignedInUser() {
        val home = launch(HomeActivity::class.java)
        // updateUserInfo takes the account as JSON; vip 0 is an ordinary account.
        LoginBean.updateUserInfo("""{"id":6601,"vip":0}""")
        // The switcher shows the signed-in view rather than the log-in entry.
        assertEquals(home.signView, home.viewSwitcher.currentView)
        assertEquals("普通用户:6601", home.loginUser.text.toString())
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(home.openMembers, home.un_login, home.writeOff).map { it.visibility })
        // An ordinary user still reaches the purchase screen.
        assertEquals("OpenMemberActivity", opens(home.vip_purchase))

        LoginBean.updateUserInfo("""{"id":6601,"vip":1}""")
        assertEquals("会员用户:6601", home.loginUser.text.toString())
        assertEquals(View.GONE, home.openMembers.visibility)
        home.vip_purchase.performClick()
        // A member gets a toast and no screen is started.
        assertEquals(listOf("您当前已是VIP", null), listOf(lastToast(), nextStarted()))

        // An empty string signs out: the log-in entry returns and the account actions are hidden.
        LoginBean.updateUserInfo("")
        assertEquals(home.logIn, home.viewSwitcher.currentView)
        assertEquals(listOf(View.GONE, View.GONE), listOf(home.un_login, home.writeOff).map { it.visibility })
    }

    @Test
    fun recreatedHomeKeepsItsDrawerButtonAndClipTaps() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Waits for the audio service to bind before recreating, so the new instance replaces a
        // fully set-up one.
        waitFor { controller.get().playAudioService != null }
        controller.recreate()
        val home = controller.get()
        waitFor { home.playAudioService != null }
        home.viewPager.findViewById<View>(R.id.openDraw).performClick()
        frames(home)
        assertTrue(home.drawerLayout.isDrawerOpen(GravityCompat.START))
        // Tapping a clip row on the second page checks that the recreated pages are wired to the
        // rebound service.
        page(home, 1)!!.findViewById<RecyclerView>(R.id.animalRecycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { playService.isPlay() }
    }
}
