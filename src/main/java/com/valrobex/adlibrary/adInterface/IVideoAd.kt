/*
 * Starts a reward video; the callback may be null.
 */
package com.valrobex.adlibrary.adInterface

interface IVideoAd {
    fun showRewardVideoAd(rewardVideoCallback: IRewardVideoCallback?)
}
