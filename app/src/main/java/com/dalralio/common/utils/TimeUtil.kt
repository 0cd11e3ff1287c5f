/*
 * Formats epoch milliseconds with the device's default locale and time zone; Java also gets a
 * one-argument overload.
 */
package com.dalralio.common.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtil {
    @JvmStatic
    @JvmOverloads
    fun getStringByFormat(millis: Long, format: String = "yyyy-MM-dd HH:mm"): String =
        SimpleDateFormat(format, Locale.getDefault()).format(Date(millis))
}
