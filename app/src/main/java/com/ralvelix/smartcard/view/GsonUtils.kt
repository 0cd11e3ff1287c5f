package com.ralvelix.smartcard.view

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtils {
    /** Parses a JSON array into an ArrayList of cls. */
    @JvmStatic
    fun <T> fromList(json: String, cls: Class<T>): List<T> =
        Gson().fromJson(json, TypeToken.getParameterized(ArrayList::class.java, cls).type)
}
