/*
 * Runs the home entries and the device transfer engine for as long as this fragment lives. start()
 * records the kind, keeps the bytes and sends a 0x02 header. Each device reply arrives as
 * BLUE_RECEIVED and goes through received(). An acknowledgement calls next(), which sends the next
 * block or, after the last one, the CRC16 of all the data. The reply to that ends the transfer in
 * done() or fail(). data is the shared state: null means no transfer, and disconnects, STOP_WRITE,
 * done and fail all reset it.
 */
package com.ralvelix.smartcard.ui.main.fragment

import android.content.Intent
import com.clj.fastble.BleManager
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.data.BleDevice
import com.clj.fastble.jni.AesCrcCalculate
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.dalralio.common.utils.FileUtils
import com.dalralio.common.utils.contextCurrenKey
import com.dalralio.common.utils.data4dByte
import com.dalralio.common.utils.devInfo
import com.dalralio.common.utils.ids
import com.dalralio.common.utils.keyPageNumber
import com.dalralio.common.utils.keyStyle
import com.dalralio.common.utils.keyType
import com.dalralio.common.utils.positionKey
import com.dalralio.common.utils.startUI
import com.dalralio.common.utils.toast
import com.dalralio.common.utils.voltage
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.base.BaseFragment
import com.ralvelix.smartcard.ui.blue.BlueMangerActivity
import com.ralvelix.smartcard.ui.chip.activity.BaomaActivity
import com.ralvelix.smartcard.ui.chip.activity.ChangchengActivity
import com.ralvelix.smartcard.ui.chip.activity.ChipEditActivity
import com.ralvelix.smartcard.ui.copy.CopyActivity
import com.ralvelix.smartcard.ui.remote.EditIdActivity
import com.ralvelix.smartcard.ui.remote.SelectDownTypeActivity
import com.ralvelix.smartcard.ui.system.FileChooserActivity
import kotlinx.android.synthetic.main.fragment_home.*
import java.io.File

/**
 * Home page: the entries to the device screens, and the device session for the whole run. It
 * speaks the protocol described in HandleBluetoothDateUtils over BLE or USB-OTG.
 */
class HomeFragment : BaseFragment() {
    /**
     * The bytes being sent, or null when no transfer is running, which makes late replies be
     * ignored.
     */
    private var data: ByteArray? = null
    private var kind = 0
    /**
     * Offset of the next block, advanced after each block is sent, so it also counts the bytes
     * sent for the progress figure.
     */
    private var sent = 0
    /**
     * Set when done() asks for device info again after a key file, so readInfo skips the
     * GET_832ID_SUCCESS post that one time.
     */
    private var refresh = false
    private var remoteId = ""

    override fun getLayoutId() = R.layout.fragment_home

    override fun initView() {
        home_download.setOnClickListener { startUI(this, SelectDownTypeActivity::class.java) }
        home_copy.setOnClickListener { startUI(this, CopyActivity::class.java) }
        home_chip.setOnClickListener { startUI(this, ChipEditActivity::class.java) }
        home_edit_id.setOnClickListener { startUI(this, EditIdActivity::class.java) }
        home_changcheng.setOnClickListener { startUI(this, ChangchengActivity::class.java) }
        home_settings.setOnClickListener {
            if (BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) send(0x06)
            else startUI(this, BlueMangerActivity::class.java)
        }
        home_hcs.setOnClickListener {
            FileChooserActivity.Action(requireContext(), FileUtils.getSDCardPath().dropLast(1), "SELECT_HCS_DATA")
        }
        mRxManager.on<Boolean>("BLUE_START_SEND") { send(0x01) }
        mRxManager.on<ByteArray>("BLUE_RECEIVED") { received(it) }
        // Losing the OTG link becomes a BLUE_DISCONNECT post; with no BLE device held, an empty
        // BleDevice is posted so listeners still get a value.
        mRxManager.on<Boolean>("BLUE_DISCONNECT_OTG") {
            data = null
            RxBus.getInstance().post("BLUE_DISCONNECT", BleManager.getInstance().bleDevice ?: BleDevice(null, 0, ByteArray(0), 0))
        }
        mRxManager.on<BleDevice>("BLUE_DISCONNECT") { data = null }
        mRxManager.on<Boolean>("STOP_WRITE") { data = null }
        mRxManager.on<ByteArray>("DOWNLOAD_FILE") { start(1, positionKey, it) }
        mRxManager.on<String>("SELECT_FILE") { start(1, contextCurrenKey, FileUtils.getByte(File(it))) }
        mRxManager.on<ByteArray>("WRITE_REMOTE_DATA") { start(2, 0, it) }
        mRxManager.on<ByteArray>("SET_COPY_TYPE") { start(3, it[0].toInt(), it) }
        mRxManager.on<ByteArray>("FINISH_BAOMA") { start(4, 0, it) }
        mRxManager.on<String>("start_down") { ids?.let { start(5, positionKey, it) } }
        mRxManager.on<String>("SELECT_HCS_DATA") { sendHscData(FileUtils.getByte(File(it))) }
        mRxManager.on<String>("isShowPwd") {
            remoteId = it
            send(0x07, byteArrayOf(contextCurrenKey.toByte()))
        }
    }

    /** Writes copy-remote data; MainActivity calls this, possibly before the page is attached. */
    fun sendHscData(data: ByteArray?) {
        if (data == null) return
        base()?.let { it.showProcess(it.getString(R.string.write_file)) }
        start(6, 0, data)
    }

    private fun send(cmd: Int, payload: ByteArray = ByteArray(0)) = HandleBluetoothDateUtils.write(cmd.toByte(), payload)

    private fun start(kind: Int, slot: Int, bytes: ByteArray) {
        this.kind = kind
        data = bytes
        sent = 0
        // Header: kind, slot, then the total length as 4 bytes from get4HexbyLong; e.g. a key file
        // for slot 2 starts 01 02.
        var p = byteArrayOf(kind.toByte(), slot.toByte()) + HandleBluetoothDateUtils.get4HexbyLong(bytes.size.toLong())
        if (kind == 1 && data4dByte.length == 16) p += HandleBluetoothDateUtils.stringToByte(data4dByte)
        send(0x02, p)
    }

    private fun next() {
        val d = data ?: return
        if (sent < d.size) {
            // Blocks are at most 128 bytes: 300 bytes go as 128 at offset 0, 128 at 128 and 44 at
            // 256, after which sent equals 300 and the CRC frame follows.
            val n = minOf(128, d.size - sent)
            send(0x03, HandleBluetoothDateUtils.get4HexbyLong(sent.toLong()) + d.copyOfRange(sent, sent + n))
            sent += n
        } else {
            val crc = ByteArray(2)
            AesCrcCalculate.crc16Calc(d, crc, d.size)
            send(0x04, crc)
        }
    }

    private fun received(f: ByteArray) {
        // A frame under five bytes cannot hold the three header bytes and the two trailing bytes;
        // during a transfer it counts as a CRC failure.
        if (f.size < 5) {
            if (data != null) fail(true)
            return
        }
        val p = f.copyOfRange(3, f.size - 2)
        when (f[2].toInt() and 0xFF) {
            // For 0x85, a first payload byte of 0x53 is answered with command 0x05 and a fixed
            // string; any other byte requests device info with 0x01.
            0x85 -> if (p[0] == 0x53.toByte()) HandleBluetoothDateUtils.write(0x05, "313233343536") else send(0x01)
            0x81 -> readInfo(p)
            // 0x82 and 0x83 acknowledge a step: status 0 sends the next block or the CRC, status 1
            // fails as a CRC error, any other status as a refusal.
            0x82, 0x83 -> if (data == null) return else if (p[0] != 0.toByte()) fail(p[0] == 1.toByte()) else {
                // Rounded to one decimal: 500 of 1300 bytes gives round(384.6) = 385, shown as
                // 38.5.
                if (f[2] == 0x83.toByte()) progress(Math.round(sent * 1000.0 / data!!.size) / 10.0)
                next()
            }
            0x84 -> if (data == null) return else if (p[0] == 0.toByte()) done() else fail(true)
            0xFE -> if (data != null) fail(true)
            0x86 -> startActivity(Intent(requireContext(), BaomaActivity::class.java).putExtra("data", p))
            0x87 -> calc(p)
            0x88 -> RxBus.getInstance().post("REMOTE_TYPE_INFO", byteArrayOf(f[0], f[1]) + p)
        }
    }

    private fun readInfo(p: ByteArray) {
        // Payload: 8 bytes of device id, then devInfo, where byte 0 is the style, 1 the page
        // count, 2–5 the four key types, 6 the current slot, and 7–8 the voltage divided by 1000,
        // e.g. 3300 gives "3.3".
        HandleBluetoothDateUtils.devid = HandleBluetoothDateUtils.getHexStrings(p.copyOfRange(0, 8))
        devInfo = p.copyOfRange(8, p.size)
        keyStyle = HandleBluetoothDateUtils.getHexStrings(devInfo[0])
        keyPageNumber = HandleBluetoothDateUtils.getHexStrings(devInfo[1])
        keyType = devInfo.copyOfRange(2, 6)
        contextCurrenKey = devInfo[6].toInt()
        voltage = (HandleBluetoothDateUtils.getIntBy2Bytes(devInfo.copyOfRange(7, 9)) / 1000.0).toString()
        if (refresh) refresh = false else RxBus.getInstance().post("GET_832ID_SUCCESS", true)
    }

    private fun progress(percent: Double) {
        RxBus.getInstance().post("DOWNLOAD_PROCESS", percent)
        if (kind == 6) base()?.progressDialog?.setMessage(getString(R.string.write_file) + percent + "%")
    }

    private fun base() = activity as? BaseActivity

    private fun done() {
        data = null
        if (kind == 1) {
            // Only slots 1 to 4 whose key type byte is not 0xFF post CHANGE_KEY_SUCCESS; keyType
            // is indexed by slot minus one.
            if (positionKey in 1..4 && keyType[positionKey - 1] != 0xFF.toByte()) {
                RxBus.getInstance().post("CHANGE_KEY_SUCCESS", positionKey.toString())
            }
            refresh = true
            send(0x01)
        }
        if (kind == 6) {
            base()?.hideProcess()
            requireContext().toast(getString(R.string.write_done))
        }
        RxBus.getInstance().post("DOWNLOAD_SUCCESS", true)
    }

    private fun fail(crc: Boolean) {
        // data is cleared first, so any remaining replies of the aborted transfer are ignored.
        data = null
        if (kind == 6) base()?.hideProcess()
        if (crc) RxBus.getInstance().post("CRC_ERROR", getString(R.string.CRC_ERROR))
        else RxBus.getInstance().post("download_error", getString(R.string.device_refused))
    }

    /** The key code read for "isShowPwd": the server computes the remote's code from it. */
    private fun calc(p: ByteArray) {
        // Sends the stored remote id, the key bytes as hex and the device id that readInfo stored.
        val map = hashMapOf("remoteId" to remoteId, "keyData" to HandleBluetoothDateUtils.getHexStrings(p),
            "blue832Id" to HandleBluetoothDateUtils.devid)
        runRxLambda(MyApplication.App().service.calcData(map), {
            showTipDialog(it.contentData ?: it.error_msg ?: "")
        }, { requireContext().toast(it.toString()) })
    }
}
