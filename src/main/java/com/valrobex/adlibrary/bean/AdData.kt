/*
 * Maps the ad config reply: one AdPager under start_page, and the app and slot keys of both SDKs
 * in Advertisement, with each field null when the reply lacks it.
 */
package com.valrobex.adlibrary.bean

/**
 * 广告配置接口的 data：各页面的 AdPager（保存时按页面名取原文）和各广告位的 key。
 */
data class AdData(val start_page: AdPager?, val advertisement: Advertisement?)

data class Advertisement(
    val kTouTiaoAppKey: String?,
    val kTouTiaoKaiPing: String?,
    val kTouTiaoBannerKey: String?,
    val kTouTiaoChaPingKey: String?,
    val kTouTiaoJiLiKey: String?,
    val kTouTiaoSeniorKey: String?,
    val kGDTMobSDKAppKey: String?,
    val kGDTMobSDKChaPingKey: String?,
    val kGDTMobSDKKaiPingKey: String?,
    val kGDTMobSDKBannerKey: String?,
    val kGDTMobSDKNativeKey: String?,
    val kGDTMobSDKJiLiKey: String?
)
