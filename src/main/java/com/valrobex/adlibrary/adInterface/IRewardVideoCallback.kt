/*
 * Gets a reward video's outcome: error, or reward validity, count and name.
 */
package com.valrobex.adlibrary.adInterface

interface IRewardVideoCallback {
    fun onVideoError()

    fun onRewardVerify(isValid: Boolean, rewardCount: Int, rewardName: String)
}
