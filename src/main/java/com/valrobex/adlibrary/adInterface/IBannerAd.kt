/*
 * Slot type for a banner shown inside the given container.
 */
package com.valrobex.adlibrary.adInterface

import android.view.ViewGroup

interface IBannerAd {
    fun showBannerAd(container: ViewGroup)
}
