package com.dalralio.common.utils

import android.os.Environment
import java.io.File
import java.io.IOException

object FileUtils {
    fun getSDCardPath(): String = Environment.getExternalStorageDirectory().absolutePath + "/"

    /** The entries of a folder sorted by name, empty if it cannot be read. */
    fun getFileList(path: String?): List<File> =
        File(path ?: getSDCardPath()).listFiles()?.sortedBy { it.name.lowercase() } ?: emptyList()

    fun deleteFile(file: File) {
        if (file.exists() && !file.delete()) throw IOException("cannot delete $file")
    }

    fun getByte(file: File): ByteArray = file.readBytes()
}
