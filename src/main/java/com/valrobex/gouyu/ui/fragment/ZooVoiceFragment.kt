/*
 * Shows the zoo clips in a two-column grid and plays a tapped one through chooseAudioAction, with
 * 1 as its second argument. An AdController for the zoo page is made in onCreate when the fragment
 * has an activity. Each onResume points it at the banner container and at a fresh FrameLayout
 * handed to the adapter, then shows ads.
 */
package com.valrobex.gouyu.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.adlibrary.util.AdConstants
import com.valrobex.gouyu.AnimalResources
import com.valrobex.gouyu.R
import com.valrobex.gouyu.adapter.ZooAdapter

/**
 * 动物园：动物声音宫格，点击交给 chooseAudioAction 播放。
 */
class ZooVoiceFragment : ChooseAudioFragment() {
    private var adController: AdController? = null
    /**
     * Lazy and held by the fragment, so the adapter is built once and reused when the view is
     * recreated.
     */
    private val zooAdapter by lazy { ZooAdapter(AnimalResources.zooResources.toList()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.apply {
            adController = AdController(this, AdConstants.zoo_page)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Reuses the cat and dog page layout; the title is set in onViewCreated.
        return inflater.inflate(R.layout.fragment_cat_dog_voice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.animalTitle).text = "动物园"
        view.findViewById<RecyclerView>(R.id.animalRecycler).apply {
            layoutManager = GridLayoutManager(context, 2)
        }.adapter = zooAdapter
        zooAdapter.itemClickListener = { _, bean -> chooseAudioAction?.invoke(bean, 1) }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing when onCreate had no activity, since adController then stays null.
        adController?.run {
            setBannerContainer(requireView().findViewById(R.id.bannerAd))
            val frameLayout = FrameLayout(requireContext())
            // Each resume gives the adapter a new FrameLayout and makes that same view the ad
            // container.
            zooAdapter.adView = frameLayout
            setContainer(frameLayout).showAd()
        }
    }
}
