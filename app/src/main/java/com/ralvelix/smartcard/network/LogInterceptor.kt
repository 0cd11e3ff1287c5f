/*
 * Adds the same headers to every outgoing OkHttp request and then passes the rebuilt request down
 * the chain. The headers are the stored token, a device type string built from the current app
 * version, the language setting and a DEVSN value. The token and language are read from the
 * Context given to the constructor.
 */
package com.ralvelix.smartcard.network

import android.content.Context
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.view.UpdateUtils
import com.dalralio.common.utils.AesUtils
import com.dalralio.common.utils.JMDTOKEN
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.getDevInfo
import com.dalralio.common.utils.getData
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import java.io.IOException

/**
 * 为请求添加公共头部的拦截器
 */
class LogInterceptor : Interceptor {
    companion object {
        private val TAG = LogInterceptor::class.java.simpleName
    }

    var context: Context

    constructor(context: Context) : super() {
        this.context = context
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The language defaults to "zh" when nothing is stored. DEVSN joins the hex form of
        // getDevInfo() and that language with "|", then passes the result through
        // AesUtils.encrypt. For example, hex "0A1B" with "en" becomes "0A1B|en" before encryption.
        val request = chain.request().newBuilder()
            .addHeader("JMDToken", context.getData(JMDTOKEN))
            .addHeader("DEVTYPE","Android "+UpdateUtils.getCurrentVersion()+" magic")
            .addHeader("langType", context.getData(LANG, "zh"))
            .addHeader(
                "DEVSN", AesUtils.encrypt(
                    HandleBluetoothDateUtils.getHexStrings(getDevInfo()) + "|"
                            + context.getData(LANG, "zh")
                )
            )
            .build()
        val body = request.body()
        if (body != null) {
            body.writeTo(Buffer())
        }

        // The rebuilt request is the one that proceeds, not the original from chain.request(), so
        // the added headers reach the server.
        return chain.proceed(request)
    }
}
