/*
 * Lets the user pick one of four key slots on the connected Bluetooth device, asks the server for
 * the files tied to remoteId, downloads the chosen file and hands its bytes to the rest of the app
 * over RxBus. The flow runs from initView through the downFile dialog to loadFile, startDownFile
 * and downFile; the write itself happens elsewhere and reports back through the events registered
 * in initEvent. positionKey, contextCurrenKey, contextCurrenFileId and keyType are shared utility
 * state read and written here. Each step checks the BLE connection and otherwise opens
 * BlueMangerActivity.
 */
package com.ralvelix.smartcard.ui.chip.activity

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.clj.fastble.BleManager
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.data.ReturnData
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.blue.BlueMangerActivity
import com.ralvelix.smartcard.ui.remote.entity.RemoteFileEntity
import com.dalralio.common.utils.AesUtils
import com.dalralio.common.utils.DownloadUtil
import com.dalralio.common.utils.MD5Utils
import com.dalralio.common.utils.SystemConstants
import com.dalralio.common.utils.contextCurrenFileId
import com.dalralio.common.utils.contextCurrenKey
import com.dalralio.common.utils.devInfo
import com.dalralio.common.utils.keyPageNumber
import com.dalralio.common.utils.keyType
import com.dalralio.common.utils.positionKey
import com.dalralio.common.utils.voltage
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.getLat
import com.dalralio.common.utils.getLot
import com.dalralio.common.utils.setKeyType
import com.dalralio.common.utils.startUI
import com.dalralio.common.utils.toast
import com.dalralio.common.utils.AUTH
import java.io.File
import rx.functions.Action1

class ChangchengActivity : BaseActivity() {

    /**
     * Server-side id sent with every file request and with the isShowPwd event; loadFile also
     * copies it into contextCurrenFileId when a load starts.
     */
    var remoteId = 2863L


    override fun getLayoutId(): Int {
        return R.layout.activity_changcheng
    }



    override fun initView() {
        setTitle(getString(R.string.t13))
        findViewById<LinearLayout>(R.id.collection).visibility= View.GONE

        findViewById<LinearLayout>(R.id.search).setOnClickListener {

            // When connected, the remote id is posted as the isShowPwd event and the screen
            // closes; without a connection the user is sent to BlueMangerActivity to connect
            // first.
            if(BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
                RxBus.getInstance().post("isShowPwd" ,remoteId.toString())
                finish()
            }else{
                startUI(this@ChangchengActivity, BlueMangerActivity().javaClass)
            }
        }

        findViewById<LinearLayout>(R.id.auth).setOnClickListener {
            startUI(this@ChangchengActivity, AuthActivity().javaClass)
        }
        // The auth row keeps its listener but is hidden, so it cannot be tapped.
        findViewById<LinearLayout>(R.id.auth).visibility = View.GONE

        findViewById<TextView>(R.id.tip).text = getString(R.string.t28)



        // Subscriptions are registered here in initView, before the user can start a download, so
        // progress and result events have a listener when they arrive.
        initEvent()

        findViewById<LinearLayout>(R.id.downFile).setOnClickListener {

            if(BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.please_select_key))
                var keyArray = arrayListOf<String>()
                // Builds labels for slots 1 to 4; the dialog reports a zero-based index, so
                // choosing the third entry passes 2 to loadFile.
                for (i in 1..4) {
                    keyArray.add(getString(R.string.key)+i)
                }
                builder.setItems(keyArray.toTypedArray(), DialogInterface.OnClickListener { dialog, idex ->

                    dialog.dismiss()

                    loadFile(idex) ;

                })
                builder.show()
            }else{
                startUI(this@ChangchengActivity, BlueMangerActivity().javaClass)
            }
        }

    }

    /**
     * Converts the zero-based choice to a one-based slot, rejects the slot already in use, then
     * requests the file list with location, device data and the encrypted MAC and chip id.
     * Example: index 0 sets positionKey to 1, and if contextCurrenKey is 1 the user sees key_using
     * and no request is sent.
     */
    fun loadFile(index: Int){
        positionKey = index +1
        if(contextCurrenKey == positionKey){
            toast(getString(R.string.key_using))
            return
        }


        showProcess(getString(R.string.loading))
        contextCurrenFileId =remoteId
        val params = HashMap<String, String>()
        params.put("remoteId", remoteId.toString())

        params.put("keyStyle", setKeyType(this))
        params.put("keyIndex", positionKey.toString())

        params.put("lat",  getLat(this).toString())
        params.put("lot",  getLot(this).toString())
        params.put("devInfo", HandleBluetoothDateUtils.getHexStrings(devInfo))
        // Colons are removed before encryption, so only the hex digits of the MAC are encrypted.
        var macId = AesUtils.encrypt(BleManager.getInstance().bleDevice.mac.replace(":", ""))
        params.put("macId", macId)
        var stmId = AesUtils.encrypt(HandleBluetoothDateUtils.devid)
        params.put("stmId", stmId)
        params.put("devShape", keyPageNumber)
        params.put("voltage", voltage)
        val onSuccess: (ReturnData<Array<RemoteFileEntity>>) -> Unit = onSuccess@{
            // Only error code 6513 can lead to a download; 930 shows the loaction_error text
            // followed by the code, and any other code is shown after get_process_fail.
            when (it.error_code) {
                6513 -> {
                    if (it.contentData != null && it.contentData!!.isEmpty().not()) {
                        // Entries are sorted by dKeyType and the slot picks by position, so slot 2
                        // takes the entry with the second-lowest dKeyType.
                        val file = it.contentData!!.sortedBy { entity -> entity.dKeyType }[positionKey - 1]

                        if (contextCurrenKey == file.dKeyType) {
                            hideProcess()
                            toast(getString(R.string.key_using))
                            return@onSuccess
                        }
                        // The download goes ahead only when this slot's keyType byte is 0xFF; any
                        // other value stops with the please_delect_than_down message, and an empty
                        // dFileUrl stops with this_process_no_file.
                        if (keyType[positionKey - 1] == 0xFF.toByte()) {

                            if (file.dFileUrl != "") {
                                startDownFile(file.dFileUrl, file.md5)
                            } else {
                                hideProcess()
                                toast(getString(R.string.this_process_no_file))
                            }

                        } else {
                            hideProcess()
                            toast(getString(R.string.please_delect_than_down))
                        }
                    } else {
                        hideProcess()
                        toast(getString(R.string.no_file))
                    }
                }
                930 ->{
                    hideProcess()
                    toast(getString(R.string.loaction_error) + "930")
                }
                else ->{
                    hideProcess()
                    toast(getString(R.string.get_process_fail) + it.error_code)
                }
            }
        }
        // Network failures close the progress dialog and show the throwable's text.
        val onError: (Throwable) -> Unit = {
            hideProcess()
            toast(it.toString())
        }
        MyApplication.App().service.getRcBlueFileByIdWithLoc(
                params


        ).runRxLambda(   onSuccess, onError)

    }

    /**
     * The connection is checked again because it may have dropped while the server was answering.
     */
    private fun startDownFile(fileUrl: String, md5: String) {
        if(BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
            downFile(fileUrl,md5)
        }else{
            startUI(this@ChangchengActivity, BlueMangerActivity().javaClass)
        }
    }

    /**
     * Downloads to SystemConstants.remotePath and shows progress in the dialog opened here; after
     * success the dialog stays open and is closed later by the DOWNLOAD_SUCCESS, CRC_ERROR,
     * download_error or BLUE_DISCONNECT events.
     */
    fun downFile(url: String,md5: String){

        showProcess(getString(R.string.ready_file))
        DownloadUtil.getInstance().download(url, SystemConstants.remotePath, object: DownloadUtil.OnDownloadListener{
            override fun onDownloadSuccess(path: String) {


                // An empty md5 skips the check; otherwise a mismatch stops before anything is
                // posted to the bus.
                if(md5 != "") {
                    val md5Str = MD5Utils.getFileMD5(File(path))
                    if(md5 != md5Str){
                        hideProcess()
                        toast(getString(R.string.file_check_error))
                        return
                    }
                }

                // files whose url marks them as encrypted are decrypted before being handed over
                if(url.contains("fileEnc")){
                    RxBus.getInstance().post("DOWNLOAD_FILE", AesUtils.decrypt(com.dalralio.common.utils.FileUtils.getByte(File(path))))
                }else{
                    RxBus.getInstance().post("DOWNLOAD_FILE", com.dalralio.common.utils.FileUtils.getByte(File(path)))
                }
                // After posting, the message switches to write_file, and DOWNLOAD_PROCESS then
                // adds the write percentage.
                progressDialog!!.setMessage(getString(R.string.write_file))
            }


            override fun onDownloading(progress: Int) {
                progressDialog!!.setMessage(getString(R.string.downing_file) + progress + "%")

            }

            override fun onDownloadFailed() {
                hideProcess()
                toast(getString(R.string.down_file_lost))
            }
        })
    }


    /**
     * True only when the stored AUTH value is the string "2".
     */
    fun checkAuth(): Boolean {
       return getData(this@ChangchengActivity, AUTH) =="2"
    }

    //处理蓝牙断开事件
    private fun handBlueDisconnect(bleDevice: BleDevice) {

        hideProcess()
    }

    private fun initEvent() {



        // A finished write closes the dialog and the screen.
        mRxManager?.on("DOWNLOAD_SUCCESS", Action1<Boolean> {
                hideProcess()
           finish()

        })


        // A dropped connection only closes the dialog and leaves the screen open.
        mRxManager?.on("BLUE_DISCONNECT", Action1<BleDevice> { bleDevice ->

            handBlueDisconnect(bleDevice)
            hideProcess()
        })

        mRxManager?.on("BLUE_FAIL_CONNECT", Action1<String> {

            toast(getString(R.string.connect_fail))
        })


        mRxManager?.on("CHANGE_KEY_SUCCESS", Action1<String> {
            hideProcess()


            // The success text is formatted with the one-based positionKey chosen in loadFile.
            showTipDialog(getString(R.string.tip), String.format(getString(R.string.change_key_success2), positionKey))

        })




        mRxManager?.on("CRC_ERROR", Action1<String> {
            hideProcess()
            showTipDialog(getString(R.string.error), getString(R.string.down_fail)+it)

        })
        mRxManager?.on("download_error", Action1<String> {
            hideProcess()
            showTipDialog(getString(R.string.error), it)

        })

        mRxManager?.on("DOWNLOAD_PROCESS", Action1<Double> {
            // Uses progressDialog!!, so it relies on the dialog shown by downFile still existing
            // when progress events arrive.
            progressDialog!!.setMessage(getString(R.string.write_file) + it + "%")

        })

        // EDIT_CHIP_DATA is subscribed with an empty action, so the event is received and ignored
        // here.
        mRxManager.on("EDIT_CHIP_DATA", Action1<Any> { })




    }

}
