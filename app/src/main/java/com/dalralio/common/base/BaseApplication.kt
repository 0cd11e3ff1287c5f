/*
 * Exposes the running Application instance through a companion accessor, which is assigned when
 * onCreate runs.
 */
package com.dalralio.common.base

import android.app.Application

open class BaseApplication: Application() {

    companion object {
        private lateinit var instance: BaseApplication

        /**
         * Throws if it is called before onCreate.
         */
        fun App(): BaseApplication {
            return instance
        }
    }
    override fun onCreate() {
         super.onCreate()
         instance=this
     }
}
