package com.dalralio.common.utils

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

// Receiver forms of the functions in Utils.kt (a separate file: same JVM signatures)

fun Context.getData(key: String, def: String = ""): String = getData(this, key, def)

fun Fragment.getData(key: String, def: String = ""): String = getData(this, key, def)

fun Context.saveData(key: String, value: String?) = saveData(this, key, value)

fun Context.startUI(cls: Class<*>) = startUI(this, cls)

fun Context.toast(msg: String) = toast(this, msg)

fun Context.setLat(lat: Double) = saveData(this, "lat", lat.toString())

fun Context.setLot(lot: Double) = saveData(this, "lot", lot.toString())

fun View.snack(msg: String) = Snackbar.make(this, msg, Snackbar.LENGTH_SHORT).show()

/** A drawable id (Int) or an image URL (String). */
fun ImageView.load(src: Any?) {
    if (src is Int) setImageResource(src) else load(this, src as? String, 0)
}
