package com.valrobex.gouyu.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.valrobex.gouyu.R
import com.valrobex.gouyu.bean.AnimalBean
import com.renlalio.baselibrary.adapter.BaseViewHolder

class CatDogAdapter(list: List<AnimalBean>) : AnimalAdapter(list) {

    private val imageViews = mutableMapOf<Int, ImageView>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == AD_TYPE) {
            return BaseViewHolder(getAdView(parent))
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cat_dog_voice, parent, false)
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The ad slot has no item, so it returns before super sets a click listener.
        if (position >= listData.size) {
            return
        }
        super.onBindViewHolder(holder, position)
        val item = listData[position]
        holder.setImage(R.id.voiceImage, item.img)
        holder.setText(R.id.voiceName, item.name)
        // The ImageView bound at each position; a recycled view leaves the position it showed.
        val imageView = holder.itemView.findViewById<ImageView>(R.id.playPausee)
        imageViews.values.remove(imageView)
        imageViews[position] = imageView
    }

    /**
     * The ImageView of the last clicked position, or null while no view shows that position.
     */
    fun getImageViews() = imageViews[currentIndex]
}
