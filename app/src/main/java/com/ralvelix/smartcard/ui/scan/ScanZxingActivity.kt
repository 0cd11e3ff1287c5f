/*
 * Runs a camera scanner that decodes codes inside the scan box and routes each result by its
 * shape. Prefixed codes carry hex data plus a CRC that is checked before padded bytes go out on
 * the RxBus as WRITE_REMOTE_DATA. 66-character codes go out as GET_INTEGRAL, and links open in
 * WebActivity. The camera starts in onStart once permission is held, or in the permission callback
 * after a grant, and stops in onStop, so each return to the screen restarts it.
 */
package com.ralvelix.smartcard.ui.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Vibrator
import android.util.Log
import androidx.core.app.ActivityCompat
import cn.bingoogolapple.qrcode.zxing.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.jni.AesCrcCalculate
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.system.WebActivity
import com.dalralio.common.utils.e
import com.dalralio.common.utils.toast

/**
 * 二维码zxing
 */

class ScanZxingActivity : BaseActivity(), QRCodeView.Delegate{

    private val PERMISSIONS_REQUEST_CAMERA = 1

    private lateinit var mQRCodeView:QRCodeView

    private var isLight:Boolean = false

    override fun initView() {
        title = getString(R.string.scan)
        mQRCodeView = findViewById<ZXingView>(R.id.zxingview)
        mQRCodeView.setDelegate(this)
        // 只识别扫描框区域内的码
        mQRCodeView.scanBoxView.setOnlyDecodeScanBoxArea(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_scan
    }

    override fun onStart() {
        super.onStart()
        Log.i("ScanActivity.......","start...")
        verifyCameraPermissions()
    }

    override fun onStop() {
        mQRCodeView.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        mQRCodeView.onDestroy()
        super.onDestroy()
    }

    private fun vibrate() {
        val vibrator:Vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(200)
    }

    override fun onScanQRCodeSuccess(result:String) {
        vibrate()
        e(this,"结果:$result")
        // Spotting stops while a result is handled so no second decode arrives; each path that
        // keeps the screen open calls startSpot again.
        mQRCodeView.stopSpot()
        if (result.startsWith(QRC_HEADER)){
            // QRC_HEADER is 7 characters and the last 4 are the CRC in hex; for
            // "jmdcopy0201AB1A2B" the payload is "0201AB" and crcstr is "1A2B".
            val substring = result.substring(7, result.length-4)
            val crcstr = result.substring(result.length-4, result.length)
            e(this,"CRC:$crcstr")
            val rcpData = ByteArray(2)
            val byteDevice1 = HandleBluetoothDateUtils.stringToByte(substring)
            AesCrcCalculate.crc16Calc(byteDevice1, rcpData, byteDevice1.size)
            val crcResult = HandleBluetoothDateUtils.getHexStrings(rcpData) //判断两次的CRC结果是否一致
            // Compared ignoring case, so a scanned "1a2b" matches a computed "1A2B".
            if (crcResult.compareTo(crcstr, true)==0){
                e(this,""+HandleBluetoothDateUtils.getHexStrings(byteDevice1))
                // A payload starting with byte 2 gets 5 zero bytes appended and any other gets 2,
                // so a 3-byte payload becomes 8 or 5 bytes.
                val newData =  if(byteDevice1[0].toInt() == 2){
                    HandleBluetoothDateUtils.concat(byteDevice1,byteArrayOf(0,0,0,0,0))
                }else{
                    HandleBluetoothDateUtils.concat(byteDevice1,byteArrayOf(0,0))
                }
                RxBus.getInstance().post("WRITE_REMOTE_DATA", newData)
                finish()
            }else{
                toast(this,getString(R.string.CRC_ERROR))
                mQRCodeView.startSpot()
            }
        }else if (result.length == 66){
            RxBus.getInstance().post("GET_INTEGRAL",result)
            finish()
        }else if (!result.startsWith("http")){
            mQRCodeView.startSpot()
        }
        if (result.startsWith("http")){
            WebActivity.startAction(this,result,true)
            finish()
        }
    }

    override fun onCameraAmbientBrightnessChanged(isDark:Boolean) {
        // 这里是通过修改提示文案来展示环境是否过暗的状态，接入方也可以根据 isDark 的值来实现其他交互效果
        var tipText:String = mQRCodeView.scanBoxView.tipText
        val ambientBrightnessTip = "\n" + getString(R.string.light_tip)
        // The tip is appended once while dark and, when light returns, cut off at its first
        // position, so any text before it stays.
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                mQRCodeView.scanBoxView.tipText = tipText + ambientBrightnessTip
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip))
                mQRCodeView.scanBoxView.tipText = tipText
            }
        }
    }

    override fun onScanQRCodeOpenCameraError() {
        toast(this,getString(R.string.open_error))
    }

    fun verifyCameraPermissions(){
        if(ActivityCompat.checkSelfPermission(this,Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA),PERMISSIONS_REQUEST_CAMERA)
        }else{
            mQRCodeView.startCamera()
            mQRCodeView.showScanRect()
            mQRCodeView.startSpot()
        }
    }

    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<String>, grantResults:IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If the user denies, the camera is not started and the screen waits until the next
        // onStart, which asks again.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mQRCodeView.startCamera()
            mQRCodeView.showScanRect()
            mQRCodeView.startSpot()
        }
    }

    companion object{
        const val QRC_HEADER = "jmdcopy"//二维码头
    }

}
