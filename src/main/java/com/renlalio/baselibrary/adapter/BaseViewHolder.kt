/*
 * Gives list items two shortcuts that look up a child view by id on each call, then set its image
 * resource or its text.
 */
package com.renlalio.baselibrary.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun setImage(id: Int, resId: Int) = itemView.findViewById<ImageView>(id).setImageResource(resId)

    fun setText(id: Int, text: CharSequence) {
        itemView.findViewById<TextView>(id).text = text
    }
}
