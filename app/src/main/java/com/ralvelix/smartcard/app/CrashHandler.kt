/*
 * init stores the Context and makes this object the process-wide default handler, keeping whatever
 * handler was the default until then. On a crash uncaughtException logs the exception, writes the
 * file entry and then forwards it, in that order, so init must run first.
 */
package com.ralvelix.smartcard.app

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Date

/**
 * Writes an uncaught exception to crash.log in the app's files folder, then hands it on to the
 * handler that was installed before.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {
    private var context: Context? = null
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun init(context: Context) {
        this.context = context
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // Stops a repeated init from storing this object as its own previous handler, which would
        // make forwarding call itself endlessly.
        if (current !== this) {
            previous = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        Log.e("CrashHandler", "uncaught in ${t.name}", e)
        try {
            // Write failures, including a Context never set by init, are swallowed so the
            // forwarding below still happens.
            File(context!!.filesDir, "crash.log").appendText("${Date()} ${t.name}\n${Log.getStackTraceString(e)}\n")
        } catch (ignored: Exception) {
        }
        previous?.uncaughtException(t, e)
    }

    companion object {
        private val instance = CrashHandler()

        @JvmStatic
        fun getInstance(): CrashHandler = instance
    }
}
