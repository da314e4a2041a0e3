/*
 * Hashes the UTF-8 bytes of text and writes each digest byte as two hex digits.
 */
package com.renlalio.baselibrary.utils

import java.security.MessageDigest

object MD5Utils {
    /** 32位小写MD5 */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
