/*
 * Wraps one private SharedPreferences file behind a single instance. Each read takes a default,
 * and each put writes one key and commits with apply, so the write reaches the disk in the
 * background.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import com.renlalio.baselibrary.BaseConstant

/**
 * The app's saved settings; every put returns this, so puts chain.
 */
class SPUtil private constructor() {
    companion object {
        private val instance = SPUtil()
        fun getInstance() = instance
    }

    /**
     * Looked up on every call instead of being kept, so BaseConstant.context only needs to be set
     * before the first read or write.
     */
    private val sp get() = BaseConstant.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun getString(key: String, default: String? = null): String? = sp.getString(key, default)
    fun getBoolean(key: String, default: Boolean = false) = sp.getBoolean(key, default)
    fun getInt(key: String, default: Int = 0) = sp.getInt(key, default)
    fun getLong(key: String, default: Long = 0) = sp.getLong(key, default)

    fun putString(key: String, value: String?) = apply { sp.edit().putString(key, value).apply() }
    fun putBoolean(key: String, value: Boolean) = apply { sp.edit().putBoolean(key, value).apply() }
    fun putInt(key: String, value: Int) = apply { sp.edit().putInt(key, value).apply() }
    fun putLong(key: String, value: Long) = apply { sp.edit().putLong(key, value).apply() }
}
