/*
 * Wraps a context in one whose resource configuration uses the given language, and also sets the
 * process-wide default locale to it.
 */
package com.ralvelix.smartcard.view

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/** Gives a context whose resources use the saved language ("zh", "en", ...). */
class MyContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        @JvmStatic
        fun wrap(context: Context?, language: String): ContextWrapper {
            val locale = Locale(language)
            Locale.setDefault(locale)
            // A null context fails here with NullPointerException; copying leaves the base
            // configuration untouched.
            val config = Configuration(context!!.resources.configuration)
            config.setLocale(locale)
            return MyContextWrapper(context.createConfigurationContext(config))
        }
    }
}
