/*
 * The Application class. It publishes itself as instance on creation and lazily holds the single
 * AppViewModel the whole app shares.
 */
package com.jingling.common.app

import android.app.Application
import android.content.pm.ApplicationInfo

class AppConfig : Application() {
    val appViewModel by lazy { AppViewModel() }

    /** VIP is a purchase; nothing in the app sets it. */
    var vip = false

    fun isVip() = vip

    /**
     * True when the build is debuggable.
     */
    fun isDebug() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading it before this line throws.
        instance = this
    }

    companion object {
        lateinit var instance: AppConfig
    }
}
