package com.valrobex.adlibrary.adInterface

import android.view.ViewGroup
import com.valrobex.adlibrary.ad.AbstractAd

interface ISplashAd {
    /**
     * finishAction runs when the splash is over. On failure reRequestAction gets this source, so
     * the caller can try the other one; without it finishAction runs instead.
     */
    fun showSplashAd(
        container: ViewGroup,
        finishAction: () -> Unit,
        reRequestAction: ((AbstractAd) -> Unit)? = null
    )
}
