// Stand-in for BGAQRCode's QRCodeView and its scan box view. The camera is a device and is not
// rebuilt: the view shows the framed scan box with its tip text, and a decoded text comes in through
// onDecoded (the camera's side) and reaches the screen only through the delegate, while the camera
// is open and spotting.
package cn.bingoogolapple.qrcode.zxing

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

open class QRCodeView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    interface Delegate {
        fun onScanQRCodeSuccess(result: String)
        fun onCameraAmbientBrightnessChanged(isDark: Boolean)
        fun onScanQRCodeOpenCameraError()
    }

    val scanBoxView = ScanBoxView(context)
    private var delegate: Delegate? = null
    private var cameraOpen = false
    private var spotting = false

    init {
        val size = (240 * resources.displayMetrics.density).toInt()
        scanBoxView.visibility = View.INVISIBLE
        addView(scanBoxView, LayoutParams(size, size, Gravity.CENTER))
    }

    fun setDelegate(d: Delegate?) {
        delegate = d
    }

    fun startCamera() {
        cameraOpen = true
    }

    fun stopCamera() {
        spotting = false
        cameraOpen = false
    }

    fun showScanRect() {
        scanBoxView.visibility = View.VISIBLE
    }

    fun startSpot() {
        spotting = true
    }

    fun stopSpot() {
        spotting = false
    }

    fun onDestroy() {
        stopCamera()
        delegate = null
    }

    fun onDecoded(text: String) {
        if (cameraOpen && spotting) delegate?.onScanQRCodeSuccess(text)
    }
}

class ScanBoxView(context: Context) : TextView(context) {
    private var onlyBoxArea = false

    var tipText: String
        get() = text.toString()
        set(value) {
            text = value
        }

    init {
        background = GradientDrawable().apply { setStroke(4, 0xFF4CAF50.toInt()) }
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        setTextColor(0xFFFFFFFF.toInt())
        setPadding(8, 8, 8, 16)
        tipText = "将二维码放入框内，即可自动扫描"
    }

    fun setOnlyDecodeScanBoxArea(only: Boolean) {
        onlyBoxArea = only
    }
}
