package com.tencent.tauth

/** Stand-in for the QQ SDK, which can't be had here: the sign-in listener. */
interface IUiListener {
    fun onComplete(any: Any?)
    fun onError(error: UiError?)
    fun onCancel()
    fun onWarning(code: Int)
}

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?)
