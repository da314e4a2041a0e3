/*
 * Constant names equal the source names listed in AdType.adOrigin.
 */
package com.valrobex.adlibrary.manager

/** 广告源：广点通、穿山甲（头条） */
enum class AdOrigin {
    gdt, toutiao
}
