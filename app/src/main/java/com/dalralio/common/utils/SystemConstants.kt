package com.dalralio.common.utils

import com.dalralio.common.base.BaseApplication
import java.io.File

class SystemConstants {
    companion object {
        /** Folders (ending in "/") under the app's external files dir, created on first use. */
        val AppUpdatePath: String get() = dir("update")
        val remotePath: String get() = dir("remote")

        private fun dir(name: String): String {
            val app = BaseApplication.App()
            return File(app.getExternalFilesDir(null) ?: app.filesDir, name).apply { mkdirs() }.absolutePath + "/"
        }
    }
}
