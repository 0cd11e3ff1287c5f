/*
 * Collects a points code typed by the user, posts it on RxBus under "GET_INTEGRAL" and closes;
 * when started with "IS_SCAN" set to 1 it first requests an OCR access token, ignoring success and
 * toasting any error.
 */
package com.ralvelix.smartcard.ui.scan

import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.clj.fastble.baserx.RxBus
import com.dalralio.common.utils.toast
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_scan_text.*

/** Text input of a points code ("GET_INTEGRAL"); with "IS_SCAN" 1 it first asks the OCR service, whose error is shown. */
class ScanTextActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_scan_text

    override fun initView() {
        title = getString(R.string.scan_input)
        if (intent.getIntExtra("IS_SCAN", 0) == 1) {
            OCR.getInstance(this).initAccessTokenWithAkSk(object : OnResultListener<AccessToken?> {
                override fun onResult(result: AccessToken?) {}
                override fun onError(error: OCRError?) {
                    // Concatenating with "" turns a null error or message into the text "null"
                    // instead of failing.
                    toast("" + error?.message)
                }
            }, applicationContext, "YOUR_OCR_API_KEY", "YOUR_OCR_SECRET_KEY")
        }
        bt_ok.setOnClickListener {
            val code = et_code.text.toString().trim()
            // Empty input after trimming does nothing, so the screen stays open.
            if (code != "") {
                RxBus.getInstance().post("GET_INTEGRAL", code)
                finish()
            }
        }
    }
}
