/*
 * Lets the user pick one of four key slots, asks the server for the remote file that belongs to
 * that slot, downloads it and hands its bytes to other components through the RxBus under
 * "DOWNLOAD_FILE". Every action that needs the chip first checks the BleManager connection and
 * opens BlueMangerActivity when no device is connected. The one-based slot number lives in the
 * shared positionKey value, which loadFile sets and the CHANGE_KEY_SUCCESS handler reads later. A
 * progress dialog opened in loadFile is updated by the download callbacks and the DOWNLOAD_PROCESS
 * event. It is closed by a failure toast or by the result events subscribed in initEvent.
 */
package com.ralvelix.smartcard.ui.chip.activity

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.clj.fastble.BleManager
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.blue.BlueMangerActivity
import com.dalralio.common.utils.AUTH
import com.dalralio.common.utils.AesUtils
import com.dalralio.common.utils.DownloadUtil
import com.dalralio.common.utils.FileUtils
import com.dalralio.common.utils.MD5Utils
import com.dalralio.common.utils.SystemConstants
import com.dalralio.common.utils.contextCurrenFileId
import com.dalralio.common.utils.contextCurrenKey
import com.dalralio.common.utils.devInfo
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.getLat
import com.dalralio.common.utils.getLot
import com.dalralio.common.utils.keyPageNumber
import com.dalralio.common.utils.keyType
import com.dalralio.common.utils.positionKey
import com.dalralio.common.utils.setKeyType
import com.dalralio.common.utils.startUI
import com.dalralio.common.utils.toast
import com.dalralio.common.utils.voltage
import kotlinx.android.synthetic.main.activity_beiqi.*
import rx.functions.Action1
import java.io.File
import java.util.HashMap

class BeiqiActivity: BaseActivity() {

    /**
     * Filled from the "remoteId" intent extra; loadFile converts it with toLong, so it must hold a
     * number or that call throws.
     */
    var remoteId = ""
    var des = ""
    override fun initView() {
        setTitle(intent.getStringExtra("title"))
        remoteId = intent.getStringExtra("remoteId")
        des = intent.getStringExtra("tip")
        collection.visibility = View.GONE
        search.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // With no connected device the user is sent to Bluetooth management; otherwise
                // remoteId is posted as "isShowPwd" and this screen closes, leaving the next step
                // to whoever subscribes to that event.
                if (!BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)){
                    startUI(this@BeiqiActivity,BlueMangerActivity::class.java)
                }else{
                    RxBus.getInstance().post("isShowPwd",remoteId)
                    finish()
                }
            }
        })
        auth.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startUI(this@BeiqiActivity,AuthActivity::class.java)
            }
        })
        auth.visibility = View.GONE
        tip.text = des

        // Subscribes to the result and progress events before the download button can start a
        // transfer, so no event from the write is missed.
        initEvent()
        downFile.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (!BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)){
                    startUI(this@BeiqiActivity,BlueMangerActivity::class.java)
                }else{
                    val builder = AlertDialog.Builder(this@BeiqiActivity)
                    builder.setTitle(this@BeiqiActivity.getString(R.string.please_select_key))
                    val list = ArrayList<String>()
                    // Builds the labels for slots 1 to 4; the dialog passes a zero-based index, so
                    // picking the third entry calls loadFile(2), which becomes positionKey 3.
                    for (i in 1..4) {
                        list.add("${this@BeiqiActivity.getString(R.string.key)}${i}")
                    }
                    val os = list.toTypedArray()
                    builder.setItems(os) { di, i ->
                        di.dismiss()
                        loadFile(i)
                    }
                    builder.show()

                }

            }
        })
    }



    /**
     * 获取所选钥匙位的远程文件
     */
    fun loadFile(index: Int) {
        // Converts to a one-based slot; if it matches contextCurrenKey, the request stops here
        // with a toast and no network call.
        positionKey = index + 1
        if (contextCurrenKey == positionKey) {
            toast(getString(R.string.key_using))
            return
        }
        showProcess(getString(R.string.loading))
        // Records the chosen remote file as the current one before the request, even if the
        // request later fails.
        contextCurrenFileId = remoteId.toLong()

        val map: HashMap<String, String> = HashMap()
        map.put("remoteId", remoteId)
        map.put("keyStyle", setKeyType(this@BeiqiActivity))
        map.put("keyIndex", positionKey.toString())
        map.put("lat", getLat(this@BeiqiActivity).toString())
        map.put("lot", getLot(this@BeiqiActivity).toString())
        // The MAC has its colons stripped before AES encryption, so "AA:BB:CC" is sent as the
        // encryption of "AABBCC"; the device id is encrypted the same way.
        val hexStrings = HandleBluetoothDateUtils.getHexStrings(devInfo)
        map.put("devInfo", hexStrings)
        val name = BleManager.getInstance().bleDevice.mac.replace(":", "")
        var macId = AesUtils.encrypt(name)
        map.put("macId", macId)
        var stmId = AesUtils.encrypt(HandleBluetoothDateUtils.devid)
        map.put("stmId", stmId)
        map.put("devShape", keyPageNumber)
        //电池电压
        map.put("voltage", voltage)
        runRxLambda(
            MyApplication.App().service.getRcBlueFileByIdWithLoc(
                map
            ), {
                // Code 6513 is handled as success, 930 as a location error; any other code is
                // shown appended to the failure message.
                if (it.error_code == 6513){
                    val contentData = it.contentData
                    if (contentData != null&&contentData.isNotEmpty()) {
                        // Entries are ordered by dKeyType and picked by slot, so slot 3 takes the
                        // third-smallest dKeyType; the list must hold at least positionKey entries
                        // for that index to exist.
                        val sochtBy =
                            contentData!!.sortedBy { it.dKeyType }
                        var remoteFileEntity = sochtBy[positionKey - 1]

                            // A second in-use check, this time against the key type the server
                            // returned rather than the slot number.
                            if (contextCurrenKey == remoteFileEntity.dKeyType) {
                                hideProcess()
                                toast(
                                    getString(R.string.key_using)
                                )
                                return@runRxLambda
                            }
                            // A download starts only when the keyType byte for this slot is 0xFF;
                            // any other byte shows the please_delect_than_down message instead.
                            if (keyType[positionKey - 1] == 0xFF.toByte()) {
                                // An empty URL means the server has no file for this slot.
                                if (remoteFileEntity.dFileUrl != "") {
                                    startDownFile(
                                        remoteFileEntity.dFileUrl,
                                        remoteFileEntity.md5
                                    )
                                } else {
                                    hideProcess()
                                    toast(
                                        this.getString(R.string.this_process_no_file)
                                    )
                                }

                            } else {
                                hideProcess()
                                toast(
                                    this.getString(R.string.please_delect_than_down)
                                )
                            }


                    } else {
                        hideProcess()
                        toast(this.getString(R.string.no_file))
                    }
                }else if (it.error_code == 930){
                    hideProcess()
                    toast(
                        this.getString(R.string.loaction_error)+"930"
                    )
                } else {
                    hideProcess()
                    toast(
                        this.getString(R.string.get_process_fail) + it.error_code
                    )
                }
            },
            {
                // Transport errors close the dialog and show the throwable's text.
                hideProcess()
                toast(it.toString())
            }
        )

    }

    /**
     * 下载芯片文件
     */
    private fun startDownFile(
        dFileUrl: String, md5: String
    ){
        // The connection is checked again because it may have dropped while the server request was
        // running.
        if (!BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)){
            startUI(this@BeiqiActivity,BlueMangerActivity::class.java)
        }else{
            downFile(dFileUrl, md5)
        }
    }
    fun downFile(url: String, md5: String){
        showProcess(getString(R.string.ready_file))
        // The file is saved under SystemConstants.remotePath; the callbacks below report the saved
        // path, the progress or a failure.
        DownloadUtil.getInstance()
            .download(url, SystemConstants.remotePath, object : DownloadUtil.OnDownloadListener {

                override fun onDownloadSuccess(path: String) {
                    // An empty md5 skips verification; a mismatch aborts before any bytes are
                    // posted.
                    if (md5!=""){
                        var md5Code = MD5Utils.getFileMD5(File(path))
                        if (md5!=md5Code){
                            hideProcess()
                            toast(getString(R.string.file_check_error))
                            return
                        }
                    }
                    // URLs containing "fileEnc" carry AES-encrypted content that is decrypted
                    // before posting; other files are posted as read.
                    if (url.contains("fileEnc")){
                        //enc
                        val fileByte = FileUtils.getByte(File(path))
                        val decrypt = AesUtils.decrypt(fileByte)
                        RxBus.getInstance().post("DOWNLOAD_FILE",decrypt)
                        // The dialog stays open with the writing message until DOWNLOAD_SUCCESS,
                        // CRC_ERROR, download_error or a disconnect closes it.
                        progressDialog!!.setMessage(getString(R.string.write_file))
                    }else{
                        val fileByte = FileUtils.getByte(File(path))
                        RxBus.getInstance().post("DOWNLOAD_FILE",fileByte)
                        progressDialog!!.setMessage(getString(R.string.write_file))
                    }

                }

                override fun onDownloading(progress: Int) {
                    // Relies on progressDialog existing, which the showProcess call at the start
                    // of downFile provides.
                    progressDialog!!.setMessage("${getString(R.string.downing_file)}${progress}%")
                }

                override fun onDownloadFailed() {
                    hideProcess()
                    toast(getString(R.string.down_file_lost))
                }
            })
    }
    /**
     * 蓝牙断开连接处理
     */
    private fun handBlueDisconnect(bleDevice: BleDevice?) {
        hideProcess()
    }

    private fun initEvent() {
        // A successful write closes the dialog and finishes the activity.
        mRxManager?.on("DOWNLOAD_SUCCESS", object : Action1<Boolean?> {
            override fun call(aBoolean: Boolean?) {
                hideProcess()
                finish()
            }
        })
        // A dropped connection only closes the progress dialog; the screen stays open.
        mRxManager?.on("BLUE_DISCONNECT", object : Action1<BleDevice?> {
            override fun call(bleDevice: BleDevice?) {
                handBlueDisconnect(bleDevice)
                hideProcess()
            }
        })
        // A failed connection only shows a toast and leaves any open dialog as it is.
        mRxManager?.on("BLUE_FAIL_CONNECT", object : Action1<String?> {
            override fun call(message: String?) {
                toast(
                    getString(R.string.connect_fail)
                )
            }
        })


        mRxManager?.on("CHANGE_KEY_SUCCESS", object : Action1<String?> {
            override fun call(message: String?) {
                hideProcess()

                // Reports the slot held in positionKey, which is the one chosen in the latest
                // loadFile call.
                showTipDialog(
                getString(R.string.tip),
                String.format(getString(R.string.change_key_success2), positionKey))

            }
        })


        mRxManager?.on("CRC_ERROR", object : Action1<String?> {
            override fun call(string: String?) {
                hideProcess()
                showTipDialog(
                    getString(R.string.error),
                    getString(R.string.down_fail)+string
                )
            }
        })


        // The posted message is shown as is and must not be null.
        mRxManager?.on("download_error", object : Action1<String?> {
            override fun call(string: String?) {
                hideProcess()
                showTipDialog(
                    getString(R.string.error),
                    string!!
                )
            }
        })


        // Shows the percentage of the chip write, separate from the download percentage shown by
        // onDownloading.
        mRxManager?.on("DOWNLOAD_PROCESS", object : Action1<Double?> {
            override fun call(progress: Double?) {
                progressDialog!!.setMessage("${getString(R.string.write_file)}${progress}%")

            }
        })
        mRxManager.on("EDIT_CHIP_DATA", Action1<String?> { })
    }

    /**
     * True only when the stored AUTH value is exactly "2".
     */
    fun checkAuth()= getData(this,AUTH)=="2"


    override fun getLayoutId(): Int {
        return R.layout.activity_beiqi
    }
}
