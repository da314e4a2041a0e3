package com.valrobex.adlibrary.bean

/** 一个页面的广告配置：开屏、横幅、插屏、原生、激励视频 */
data class AdPager(
    val spread_screen: AdType?,
    val banner_screen: AdType?,
    val insert_screen: AdType?,
    val native_screen: AdType?,
    val incentive_video: AdType?
)
