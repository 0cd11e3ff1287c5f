package com.dalralio.common.utils

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dalralio.common.base.BaseApplication
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

// One preferences file for the whole app; always the Application's, because
// BaseActivity.attachBaseContext reads it before the Activity has a base context.
private fun prefs() = BaseApplication.App().getSharedPreferences("smartcard", Context.MODE_PRIVATE)

fun getData(context: Context, key: String, def: String = ""): String = prefs().getString(key, def) ?: def

fun getData(fragment: Fragment, key: String, def: String = ""): String = prefs().getString(key, def) ?: def

fun saveData(context: Context, key: String, value: String?) = prefs().edit().putString(key, value).apply()

fun startUI(context: Context, cls: Class<*>) = context.startActivity(Intent(context, cls))

fun startUI(fragment: Fragment, cls: Class<*>) = fragment.startActivity(Intent(fragment.requireContext(), cls))

fun toast(context: Context, msg: String?) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

fun e(tag: Any?, msg: String) {
    Log.e(tag?.javaClass?.simpleName ?: "common", msg)
}

fun e(msg: String) = e(null, msg)

private val imageClient by lazy { OkHttpClient() }

/** Loads [url] into [iv] off the main thread; an empty URL or a failure shows [errorRes] (0 = none). */
fun load(iv: ImageView, url: String?, errorRes: Int) {
    val main = Handler(Looper.getMainLooper())
    thread {
        val bmp = try {
            imageClient.newCall(Request.Builder().url(url!!).build()).execute()
                .use { r -> r.body()?.byteStream()?.let { BitmapFactory.decodeStream(it) } }
        } catch (x: Exception) {
            null
        }
        main.post { if (bmp != null) iv.setImageBitmap(bmp) else if (errorRes != 0) iv.setImageResource(errorRes) }
    }
}

fun getIP(): String = getData(BaseApplication.App(), "IP", "https://api.cardservice.example")

fun getLat(ctx: Context) = getData(ctx, "lat", "0").toDouble()

fun getLot(ctx: Context) = getData(ctx, "lot", "0").toDouble()

/** The key style the server expects: the device's hex [keyStyle] as a decimal number ("D0" -> "208", none -> "0"). */
fun setKeyType(ctx: Context): String = (keyStyle.toIntOrNull(16) ?: 0).toString()

fun setContextCurrenFileId(v: Long) { contextCurrenFileId = v }

fun setIds(v: ByteArray?) { ids = v }

fun setChipDatas(v: ByteArray) { chipDatas = v }

fun setChipEepromParamDatas(v: ByteArray) { chipEepromParamDatas = v }

fun setChipMoniParamDatas(v: ByteArray) { chipMoniParamDatas = v }

fun setBydChipDatas(v: String) { bydChipDatas = v }

fun setCurrenKeyCalcStrs(v: String?) { currenKeyCalcStrs = v ?: "" }

fun getDevInfo(): ByteArray = devInfo
