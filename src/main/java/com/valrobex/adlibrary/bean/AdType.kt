package com.valrobex.adlibrary.bean

/**
 * status: 开关; times: 两次展示的最短间隔（秒）; adOrigin: 广告源名（gdt、toutiao）;
 * adPercent: 与 adOrigin 对应的权重
 */
data class AdType(
    val status: Boolean,
    val times: Int,
    val adOrigin: List<String>,
    val adPercent: List<Int>
)
