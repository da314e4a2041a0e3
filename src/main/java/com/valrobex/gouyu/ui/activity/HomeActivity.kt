/*
 * Runs the app's main screen: four audio-picking fragments sit in a tabbed ViewPager, and a side
 * drawer holds account, membership and info links. Once PlayAudioService binds, each fragment gets
 * an action that stores the requested repeat count and asks the service to play. The activity
 * registers itself as the service callback, so each completed playback lowers that count and
 * pauses at zero. Login state from LoginBean.liveData switches the drawer between its logged-out
 * and signed-in views and shows or hides the member and logout controls. Restored fragments must
 * be taken into the array before the adapter is set, and the service is bound only after all views
 * are wired.
 */
package com.valrobex.gouyu.ui.activity

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.valrobex.adlibrary.ExitDialog
import com.valrobex.adlibrary.bean.AdPager
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.adlibrary.util.AdConstants
import com.valrobex.gouyu.R
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.service.PlayAudioBinder
import com.valrobex.gouyu.service.PlayAudioService
import com.valrobex.gouyu.ui.fragment.Animal
import com.valrobex.gouyu.ui.fragment.CatDogVoiceFragment
import com.valrobex.gouyu.ui.fragment.ChooseAudioFragment
import com.valrobex.gouyu.ui.fragment.TranslationFragment
import com.valrobex.gouyu.ui.fragment.ZooVoiceFragment
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.ui.AboutActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.ui.SignActivity
import com.renlalio.baselibrary.utils.RegisterLogin
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.activity_main.*

class HomeActivity : AppCompatActivity(), IPlayAudioCallback {

    // Set only when the binder is a PlayAudioBinder; until then every playback call through it is
    // skipped by the safe call.
    var playAudioService: PlayAudioService? = null
    // Copied from each login emission: null while logged out, 0 for an ordinary user, any other
    // value for a member; vip_purchase branches on it.
    private var vipGrade: Int? = null

    //广告控制器
    private val adController: AdController by lazy { AdController(this, AdConstants.setting_page) }
    // Index order must match tabTitle and tabIcon. Index 0 is the TranslationFragment that
    // receives the reward-ad arguments and the drawer toggle.
    private val fragments = arrayOf<ChooseAudioFragment>(
        TranslationFragment(),
        CatDogVoiceFragment.newInstance(Animal.dog),
        CatDogVoiceFragment.newInstance(Animal.cat),
        ZooVoiceFragment()
    )
    private val tabTitle = arrayOf("首页", "狗语", "猫语", "动物园")
    private val tabIcon = arrayOf(
        R.drawable.selector_translation,
        R.drawable.selector_dog,
        R.drawable.selector_cat,
        R.drawable.selector_zoo
    )

    // Plays still owed for the current audio. For example, a request with count 3 starts looped
    // playback, then completions take it 3→2→1→0 and the service is paused. A count of 1 plays
    // without looping and pauses after one completion.
    var playCount = 1
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service is PlayAudioBinder) {
                playAudioService = service.getService()
                // Fragments only get this action once the service has connected, so audio chosen
                // before binding finishes does not reach the service through it.
                val action: (AnimalBean, Int) -> Unit = { audio: AnimalBean, count: Int ->
                    playCount = count
                    playAudioService?.play(audio, count > 1)
                }
                for (fragment in fragments) {
                    fragment.chooseAudioAction = action
                }
                // Registration with the service must pair with removeCallBack in onDestroy.
                playAudioService?.addCallback(this@HomeActivity)
            }
        }

        // playAudioService keeps its old reference after a disconnect.
        override fun onServiceDisconnected(name: ComponentName?) {
        }

    }

    private val registerLogin by lazy { RegisterLogin(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a restore the pager shows the fragments the fragment manager kept, so those are held.
        for (i in fragments.indices) {
            // FragmentPagerAdapter tags each page it adds as
            // "android:switcher:<viewId>:<position>". Looking up that tag finds the instance the
            // fragment manager recreated, so the service action and drawer listener set later are
            // attached to the fragment actually on screen.
            val restored = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$i")
            (restored as? ChooseAudioFragment)?.let { fragments[i] = it }
        }
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.white)
            .statusBarDarkFont(true)
            .init()
        // The synthetic view references used below resolve against this layout, so it must be set
        // before initDrawerEvent and the observer.
        setContentView(R.layout.activity_main)
        initDrawerEvent()
        // 在onCreate方法中添加观察者到liveData
        LoginBean.liveData.observe(this) { user ->
            vipGrade = user?.vip
            // showNext only flips between the switcher's children, so the current-view check keeps
            // a repeated null emission from flipping back to the signed-in view.
            if (user == null) {
                if (viewSwitcher.currentView != logIn) {
                    viewSwitcher.showNext()
                }
                writeOff.visibility = View.GONE
                un_login.visibility = View.GONE
            } else {

                // vip equal to 0 labels an ordinary user and offers membership. Any other value
                // labels a member and calls AdController.hideAd.
                loginUser.text = if (user.vip == 0) {
                    openMembers.visibility = View.VISIBLE
                    "普通用户:${user.id}"

                } else {
                    AdController.hideAd()
                    openMembers.visibility = View.GONE
                    "会员用户:${user.id}"
                }
                if (viewSwitcher.currentView != signView) {
                    viewSwitcher.showNext()
                }

                writeOff.visibility = View.VISIBLE
                un_login.visibility = View.VISIBLE
            }
        }
        // Only the visible page reaches the resumed state. getItem returns the same held instances,
        // so the actions set on them stay attached; restored pages are not asked for again and
        // were taken in above.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                return fragments.size
            }

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

        }
        tabs.setupWithViewPager(viewPager)
        // With four pages, a limit of 4 keeps every page attached, so a fragment's view is not
        // destroyed when the user leaves its tab.
        viewPager.offscreenPageLimit = 4
        // tabCount equals fragments.size here, so index i lines up with tabIcon[i] and
        // tabTitle[i].
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)?.let { tab ->
                val itemView = LayoutInflater.from(this)
                    .inflate(R.layout.item_home_tabs, tabs, false)
                tab.customView = itemView
                itemView.findViewById<ImageView>(R.id.tabItemIcon)
                    .setImageResource(tabIcon[i])
                itemView.findViewById<TextView>(R.id.tabItemTitle).text = tabTitle[i]
            }
        }

        //控制Drawer事件
        fragments.filterIsInstance<TranslationFragment>().firstOrNull()
            ?.openDrawClickListener = {
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.openDrawer(GravityCompat.START)
                } else {
                    drawerLayout.closeDrawer(GravityCompat.START)
                }
            }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The drawer can only be opened on the first page. On any other tab it is locked
            // closed, so swipes there move the pager.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    drawerLayout.setDrawerLockMode(LOCK_MODE_UNLOCKED)
                } else {
                    drawerLayout.setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED)
                }
            }

        })

        // Binding is asynchronous: onServiceConnected runs later on the main thread, and
        // BIND_AUTO_CREATE starts the service if needed.
        bindService(Intent(this, PlayAudioService::class.java), connection, BIND_AUTO_CREATE)
        initListener()
    }

    private fun initDrawerEvent() {
        // The scrim is transparent because the main content slides aside instead of being dimmed.
        drawerLayout.setScrimColor(Color.TRANSPARENT)
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // slideOffset runs from 0 to 1. With a 600 px drawer at offset 0.5, main_view
                // shifts 300 px, keeping the content edge against the drawer.
                val moveDistance = drawer.width.times(slideOffset)
                main_view.translationX = moveDistance
            }

            override fun onDrawerOpened(drawerView: View) {
            }

            override fun onDrawerClosed(drawerView: View) {
            }

            override fun onDrawerStateChanged(newState: Int) {

            }

        })
    }

    private fun initListener() {
        userProtocol.setOnClickListener {
            startActivity(AgreementContentActivity.getIntent(this, AgreementType.fuwu))
        }
        privacyStatement.setOnClickListener {
            startActivity(AgreementContentActivity.getIntent(this, AgreementType.yinsi))
        }
        aboutUs.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        feedback.setOnClickListener {
            startActivity(Intent(this, FeedBackActivity::class.java))
        }

        // The reward-ad config comes from the setting_page preference. If it is missing, the
        // bundle has no "data" key. If parsing fails, the first fragment gets no arguments at all.
        try {
            //设置奖励广告
            val incentiveVideoConfig = Gson().fromJson(
                SPUtil.getInstance().getString(AdConstants.setting_page),
                AdPager::class.java
            )?.incentive_video
            // With no incentive_video config, the bundle is still set but empty.
            val bundle = Bundle()
            incentiveVideoConfig?.let {
                bundle.putBoolean("data", it.status)
            }
            fragments[0].arguments = bundle
        } catch (e: Exception) {

        }

        // LOGIN_CODE is only the request code for SignActivity. The signed-in state reaches this
        // screen through LoginBean.liveData.
        logIn.setOnClickListener {
            startActivityForResult(Intent(this, SignActivity::class.java), LOGIN_CODE)
        }
        loginUser.setOnClickListener {
            AlertDialog.Builder(this).setMessage("是否要退出登录？")
                .setPositiveButton("是") { _, _ -> LoginBean.updateUserInfo("") }
                .setNegativeButton("否") { _, _ ->
                }.show()
        }
        setting_text.setOnClickListener {
            // This label only offers logout while the signed-in view is showing; otherwise a tap
            // does nothing.
            if (viewSwitcher.currentView == signView) {
                AlertDialog.Builder(this).setMessage("是否要退出登录？")
                    .setPositiveButton("是") { _, _ -> LoginBean.updateUserInfo("") }
                    .setNegativeButton("否") { _, _ ->
                    }.show()
            }
        }
        un_login.setOnClickListener {
            AlertDialog.Builder(this).setMessage("是否要退出登录？")
                .setPositiveButton("是") { _, _ -> LoginBean.updateUserInfo("") }
                .setNegativeButton("否") { _, _ ->
                }.show()
        }
        openMembers.setOnClickListener {
            startActivity(Intent(this, OpenMemberActivity::class.java))
        }
        vip_purchase.setOnClickListener {
            // Both null (logged out) and 0 (ordinary user) open the membership page. Any other
            // grade only shows a toast.
            if (vipGrade == null) {
                startActivity(
                    Intent(
                        BaseApplication.context,
                        OpenMemberActivity::class.java
                    )
                )
            } else if (vipGrade == 0) {
                startActivity(
                    Intent(
                        BaseApplication.context,
                        OpenMemberActivity::class.java
                    )
                )
            } else {
                Toast.makeText(this, "您当前已是VIP", Toast.LENGTH_SHORT).show()
            }
        }
        writeOff.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("注销账号后，该账号下的所有信息将被永久清空。\n确定注销？")
                .setTitle("注销账号")
                .setPositiveButton("确定") { _, _ ->
                    val userId = LoginBean.liveData.value?.id ?: return@setPositiveButton
                    // registerLogin.writeOff takes the user id, then a success callback and a
                    // failure callback. Each one shows a toast, and only success changes the
                    // stored user info.
                    registerLogin.writeOff(userId, {
                        toast("注销成功")
                        LoginBean.updateUserInfo("null")
                    }, {
                        toast("注销失败")
                    })
                }
                .setNegativeButton("取消") { _, _ ->

                }.show()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // The service reference is still held after unbinding, so removeCallBack still reaches the
        // same service instance.
        unbindService(connection)
        playAudioService?.removeCallBack(this)
    }

    override fun onBackPressed() {
        // Back first closes an open drawer. Otherwise it shows the exit dialog instead of
        // finishing the activity directly.
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer)
        } else {
            dialog.showAd()
        }
    }

    override fun onAudioPause() {

    }

    override fun onAudioPlay(animal: AnimalBean) {

    }

    override fun onAudioResume() {

    }

    // Called once per finished playback. Pairs with the count stored by the fragment action.
    override fun onAudioCompletion() {
        playCount--
        if (playCount <= 0) {
            playAudioService?.pause()
        }
    }


    // Created on the first back press with the drawer closed, then reused.
    private val dialog by lazy { ExitDialog(this) }

    companion object {
        private const val LOGIN_CODE = 11
    }
}
