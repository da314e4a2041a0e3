/*
 * Concrete AnimalAdapter that inflates item_zoo_voice rows showing each animal's image and name.
 * AD_TYPE positions go to getAdView.
 */
package com.valrobex.gouyu.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.valrobex.gouyu.R
import com.valrobex.gouyu.bean.AnimalBean
import com.renlalio.baselibrary.adapter.BaseViewHolder

class ZooAdapter(list: List<AnimalBean>) : AnimalAdapter(list) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == AD_TYPE) {
            return BaseViewHolder(getAdView(parent))
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_zoo_voice, parent, false)
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // Positions past listData are the ad slot, which has no data to bind.
        if (position >= listData.size) {
            return
        }
        // The super call wires the click listener and the currentIndex update.
        super.onBindViewHolder(holder, position)
        val item = listData[position]
        holder.setImage(R.id.voiceImage, item.img)
        holder.setText(R.id.voiceName, item.name)
    }
}
