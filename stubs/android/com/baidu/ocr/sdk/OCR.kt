// Stand-in for the Baidu OCR SDK's entry point and result listener. The cloud sign-in service cannot
// be reached here and no keys exist, so token requests always answer onError.
package com.baidu.ocr.sdk

import android.content.Context
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken

interface OnResultListener<T> {
    fun onResult(result: T)
    fun onError(error: OCRError?)
}

class OCR private constructor() {
    fun initAccessTokenWithAkSk(listener: OnResultListener<AccessToken?>, context: Context, ak: String, sk: String) {
        listener.onError(OCRError("文字识别云服务不可用，未获取令牌"))
    }

    companion object {
        private val instance = OCR()

        fun getInstance(context: Context) = instance
    }
}
