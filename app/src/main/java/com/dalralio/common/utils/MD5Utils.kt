/*
 * Hashes a string's bytes in the default charset, or a whole file read into memory, into MD5 hex.
 */
package com.dalralio.common.utils

import java.io.File
import java.security.MessageDigest

/** MD5 as 32 lowercase hex digits. */
object MD5Utils {
    private fun md5(data: ByteArray) = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }

    fun MD5(text: String): String = md5(text.toByteArray())

    fun getFileMD5(file: File): String = md5(file.readBytes())
}
