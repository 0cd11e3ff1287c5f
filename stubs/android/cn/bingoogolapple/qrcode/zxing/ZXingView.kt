// Stand-in for BGAQRCode's ZXingView: the scanner view placed in layouts (see QRCodeView).
package cn.bingoogolapple.qrcode.zxing

import android.content.Context
import android.util.AttributeSet

class ZXingView(context: Context, attrs: AttributeSet? = null) : QRCodeView(context, attrs)
