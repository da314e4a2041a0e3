/*
 * Base RecyclerView adapter for AnimalBean rows, followed by at most one trailing ad slot. When
 * adView is set, getItemCount adds one position. getItemViewType maps any position past the data
 * to AD_TYPE. Subclasses check for AD_TYPE in onCreateViewHolder and build that holder with
 * getAdView. The span lookup installed on attach makes the ad fill a whole grid row. Binding a
 * data row sends its clicks to itemClickListener and stores the clicked position in currentIndex.
 */
package com.valrobex.gouyu.adapter

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrobex.gouyu.bean.AnimalBean
import com.renlalio.baselibrary.adapter.BaseViewHolder

abstract class AnimalAdapter(list: List<AnimalBean>) : RecyclerView.Adapter<BaseViewHolder>() {

    companion object {
        const val AD_TYPE = -1
    }

    /**
     * The adapter keeps its own copy of the constructor list, filled in init, so later changes to
     * the caller's list do not show here.
     */
    protected var listData: ArrayList<AnimalBean> = ArrayList()
    var adView: ViewGroup? = null
    var itemClickListener: ((View, AnimalBean) -> Unit)? = null
    var currentIndex = 0

    init {
        listData.addAll(list)
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 3 items and adView set, the count is 4, and position 3 returns AD_TYPE.
        return if (position >= listData.size) {
            AD_TYPE
        } else super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (position >= listData.size) {
            return
        }
        holder.itemView.setOnClickListener {
            // The listener runs before currentIndex is updated, so during the callback
            // currentIndex still holds the previously clicked position.
            itemClickListener?.invoke(it, listData[position])
            currentIndex = position
        }
    }

    override fun getItemCount(): Int {
        return listData.size + if (adView == null) 0 else 1
    }

    protected fun getAdView(parent: ViewGroup): View {
        return if (adView == null) {
            // Without an ad, an empty placeholder View is returned.
            View(parent.context)
        } else {
            FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                (adView?.parent as? ViewGroup)?.removeAllViews()
                // A view can have only one parent, so adView is first detached from any earlier
                // container above.
                addView(adView)
                adView?.layoutParams =
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER
                    }
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val lm = recyclerView.layoutManager
        if (lm is GridLayoutManager) {
            lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Data items take one span each, so only the ad spans the full row.
                    return when (getItemViewType(position)) {
                        AD_TYPE -> lm.spanCount
                        else -> 1
                    }
                }
            }
        }
    }
}
