package com.renlalio.baselibrary.ui

/** fuwu: 服务协议, yinsi: 隐私政策 */
enum class AgreementType {
    fuwu, yinsi
}
