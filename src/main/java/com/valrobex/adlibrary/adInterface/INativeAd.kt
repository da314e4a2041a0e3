package com.valrobex.adlibrary.adInterface

import android.view.ViewGroup
import com.valrobex.adlibrary.ad.AbstractAd

interface INativeAd {
    /**
     * On failure reRequestAction gets this source, so the caller can try the other one.
     */
    fun showNativeAd(
        container: ViewGroup,
        adCount: Int = 1,
        reRequestAction: ((AbstractAd) -> Unit)? = null
    )
}
