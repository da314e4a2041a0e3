package com.renlalio.baselibrary

import android.app.Application
import android.content.Context

/**
 * Keeps the application for the libraries that start without a context of their own.
 */
open class BaseApplication : Application() {
    companion object {
        lateinit var application: Application
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        context = this
        BaseConstant.context = this
    }
}
