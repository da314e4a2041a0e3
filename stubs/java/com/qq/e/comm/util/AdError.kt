/** Stand-in for the GDT ad SDK, which can't be had here. */
package com.qq.e.comm.util

class AdError(val errorCode: Int, val errorMsg: String)
