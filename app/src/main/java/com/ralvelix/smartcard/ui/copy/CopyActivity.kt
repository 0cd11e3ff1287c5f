/*
 * Captures up to four key presses from a remote, builds a 68-byte buffer for that remote's type,
 * and posts the buffer with a chosen target slot on the RxBus. Captured keys arrive as
 * REMOTE_TYPE_INFO events. Each frame is checked against its trailing XOR byte, locked to the type
 * of the first accepted frame, and refused if it repeats the previous key. An accepted frame is
 * copied into its type's buffer at an offset set by the running key count in time. The copy button
 * or a GET_832ID_SUCCESS event opens the slot picker in sendHscData, which writes the entered
 * frequency into the buffer and posts SET_COPY_TYPE, while download_error and DOWNLOAD_SUCCESS end
 * the job and post STOP_WRITE; the reset button clears the count, type lock, buffers and shown
 * values.
 */
package com.ralvelix.smartcard.ui.copy

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.clj.fastble.BleManager
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.blue.BlueMangerActivity
import com.ralvelix.smartcard.ui.blue.BlueMangerDialog
import com.ralvelix.smartcard.view.ClearEditText
import com.dalralio.common.utils.e
import com.dalralio.common.utils.startUI
import com.dalralio.common.utils.toast
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * Screen state lives in plain mutable fields that the bus handlers, button listeners and
 * sendHscData all read and write.
 */
class CopyActivity : BaseActivity() {
    /**
     * Number of distinct keys accepted so far, from 0 to 4. It picks which key slot the next frame
     * fills and which prompt handTip shows; once it reaches 4, further frames are dropped with a
     * toast.
     */
    var time = 0
    /**
     * Remote type byte of the first accepted frame, or -1 before any frame is accepted. Frames of
     * another type are refused until reset sets it back to -1.
     */
    var copyType = -1
    /**
     * Model label shown for the current type.
     */
    var copyStr = ""

    var mode = ""
    var malv = ""
    var pinlv = ""
    var bit = ""

    var hscData = ByteArray(68)

    /**
     * Per-type assembly buffers of 68 bytes. The handler lays each one out the same way: bytes
     * 0..8 copy the frame header, four equal key slots start at byte 9, and one trailer byte sits
     * right after the last slot. For example, PT2240 uses 14-byte slots at 9, 23, 37 and 51 and
     * puts its trailer at 65.
     */
    var PT2240 = ByteArray(68)
    var AX5326 = ByteArray(68)
    var DOOYA = ByteArray(68)
    var HT6P20 = ByteArray(68)
    var HT12 = ByteArray(68)
    var PT2262 = ByteArray(68)
    var LX918 = ByteArray(68)
    var SHARP = ByteArray(68)
    var DOOYA_2 = ByteArray(68)
    var SPECIAL = ByteArray(68)

    /**
     * Connection dialog shown from initView when no device is connected; reset replaces it with a
     * new instance.
     */
    var dialog: BlueMangerDialog = BlueMangerDialog()

    /**
     * Buffer that sendHscData sends. Each capture points it at the current type's array rather
     * than a copy, so the frequency written into data[1..4] also lands in that type's buffer.
     */
    var data = ByteArray(68) //下载的数据

    /**
     * Key bytes of the last accepted frame, used only to refuse the same key twice in a row. While
     * it is empty, no key has been taken and the check is skipped.
     */
    var temp_data = byteArrayOf()

    /**
     * 保留最多两位小数（向下取整），去除末尾多余的0
     */
    fun getFloatNoMoreThanTwoDigits(number: Double): String {
        // Pattern #.## keeps at most two decimals and drops trailing zeros; with FLOOR, 433.929
        // gives 433.92 and 315.0 gives 315.
        val formatter = DecimalFormat("#.##")
        formatter.roundingMode = RoundingMode.FLOOR
        return formatter.format(number)
    }

    /**
     * Supplies this screen's layout resource to the base class.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_copy
    }

    /**
     * Registers every bus handler and button listener; together they carry the whole
     * capture-and-send flow.
     */
    override fun initView() {
        title = "掌控拷贝"
        val hint = findViewById<TextView>(R.id.hint)
        hint.text = getString(R.string.copy_tip)
        // With no live connection, the user is told to connect and the connection dialog opens.
        // Setup goes on either way, so the handlers below are always registered.
        if (!BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
            toast("请先连接拷贝机")
            dialog.show(supportFragmentManager, "asdsa")
        }
        // A true value opens the same slot picker as the copy button does.
        mRxManager.on<Boolean>("GET_832ID_SUCCESS") {
            if (it) {
                sendHscData()
            }
        }
        // On a failed download, the progress is hidden, STOP_WRITE is posted and the event's error
        // text is shown in a dialog.
        mRxManager?.on<String>("download_error") {
            hideProcess()
            RxBus.getInstance().post("STOP_WRITE", true)
            showTipDialog(getString(R.string.error), it)
        }
        // On success the link is dropped and the screen closes, so another copy needs a fresh
        // connection.
        mRxManager.on<Boolean>("DOWNLOAD_SUCCESS") {
            hideProcess()
            RxBus.getInstance().post("STOP_WRITE", true)
            toast("拷贝完成")
            BleManager.getInstance().disconnect()
            finish()
        }
        // Handles one captured frame. bytes[2] is the remote type, the bytes from index 3 up to
        // the last byte form the payload, and the last byte is an XOR of every byte before it. The
        // order is: stop after four keys, verify the XOR, enforce the type lock, show frequency
        // and rate, then store the key by type.
        mRxManager.on<ByteArray>("REMOTE_TYPE_INFO") { bytes ->
            if (time == 4) {
                // All four slots are full, so the frame is dropped and the buffers stay as they
                // are until reset.
                toast("采集完毕，请拷贝")
                return@on
            }

            //接收数据
            val xor = HandleBluetoothDateUtils.calXor(bytes.copyOfRange(0, bytes.size - 1))
            // On a checksum mismatch the error line is shown and the frame is dropped before any
            // state changes.
            if (bytes[bytes.size - 1].compareTo(xor) != 0) {
                findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                return@on
            } else {
                findViewById<TextView>(R.id.errorTip).visibility = View.GONE
            }
            // The first accepted frame fixes copyType. A frame of any other type is refused, so
            // one buffer never mixes keys of different types.
            if (copyType != -1 && copyType != bytes[2].toInt()) {
                findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                return@on
            } else {
                findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                copyType = bytes[2].toInt()
            }
            // Payload without the 3-byte header and the checksum. This local shadows the data
            // field, which is why the field is written through this@CopyActivity below. All later
            // indices (header 0..8, key from 9, trailer) refer to this payload.
            val data = bytes.copyOfRange(3, bytes.size - 1)
            e("收到数据" + HandleBluetoothDateUtils.getHexStrings(bytes))
            // Payload bytes 5..6 are read as a 2-byte integer and divided by 4 with integer
            // division, so 1001 shows as 250.
            val malv = HandleBluetoothDateUtils.getIntBy2Bytes(data.copyOfRange(5, 7)) / 4
            findViewById<TextView>(R.id.tvMalv).text = malv.toString()
            // Payload bytes 1..4 hold the frequency as a 4-byte integer. Dividing by 1,000,000
            // turns 433920000 into 433.92 in the editable rate field, which sendHscData later
            // converts back.
            val pinlv: Long = HandleBluetoothDateUtils.getLongBy4Bytes(data.copyOfRange(1, 5))
            findViewById<ClearEditText>(R.id.tvRate).setText(
                getFloatNoMoreThanTwoDigits(pinlv.toDouble() / 1000000)
            )
            // Shown value is the frame length minus the 3 header bytes, which still counts the
            // checksum byte.
            findViewById<TextView>(R.id.tvBit).text = (bytes.size - 3).toString()
            // The numbered branches differ only in minimum payload size, key length and target
            // buffer. Each one checks the size, refuses a repeat of the previous key, copies
            // header bytes 0..8, stores the byte after the key in the trailer slot, puts the key
            // in slot time, shows it and advances time. Type 0 only sets the model label and does
            // not advance the count; unlisted types stop after the common display.
            when (copyType) {
                0-> {
                    findViewById<TextView>(R.id.model).text = "未知"
                }
                1 -> {
                    // Needs 24 bytes: header 0..8, a 14-byte key at 9..22 and the trailer at 23.
                    if (data.size < 24) {
                        findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                        return@on
                    } else {
                        findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                    }
                    // Comparison is against the previous key only, done on hex strings. Pressing
                    // the same key twice in a row is refused, but an earlier key is accepted again
                    // after a different one.
                    if (temp_data.isNotEmpty() && HandleBluetoothDateUtils.getHexStrings(temp_data) == HandleBluetoothDateUtils.getHexStrings(
                            data.copyOfRange(9, 23)
                        )
                    ) {
                        toast("该按键数据已经读取，请按其它按键")
                        return@on
                    }
                    copyStr = "PT224X"

                    findViewById<TextView>(R.id.model).text = copyStr
                    for (index in 0..8) {
                        PT2240[index] = data[index]
                    }
                    // Trailer goes to 65, the first byte after four 14-byte slots (9 + 4 × 14).
                    PT2240[65] = data[23]
                    // Slot offset is time × 14, so time 2 writes payload 9..22 into buffer 37..50.
                    if (time == 0) {
                        for (index in 9..22) {
                            PT2240[index] = data[index]
                        }
                    } else if (time == 1) {
                        for (index in 9..22) {
                            PT2240[index + 14] = data[index]
                        }
                    } else if (time == 2) {
                        for (index in 9..22) {
                            PT2240[index + 28] = data[index]
                        }
                    } else if (time == 3) {
                        for (index in 9..22) {
                            PT2240[index + 42] = data[index]
                        }
                    }
                    // Key is shown as its first 4 bytes, a space, then the remaining 10.
                    findViewById<TextView>(R.id.tvData).text =
                        HandleBluetoothDateUtils.getHexSingleStrings(data.copyOfRange(9, 13)) + " " + HandleBluetoothDateUtils.getHexSingleStrings(
                            data.copyOfRange(13, 23)
                        )
                    // Keeps this key for the next duplicate check and points the send buffer at
                    // this type's array.
                    temp_data = data.copyOfRange(9, 23)
                    this@CopyActivity.data = PT2240
                    time++
                    handTip(time)
                }
                2 -> {
                    // Needs 19 bytes: header, a 9-byte key at 9..17 and the trailer at 18.
                    if (data.size < 19) {
                        findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                        return@on
                    } else {
                        findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                    }
                    if (temp_data.isNotEmpty() && HandleBluetoothDateUtils.getHexStrings(temp_data) == HandleBluetoothDateUtils.getHexStrings(
                            data.copyOfRange(9, 18)
                        )
                    ) {
                        toast("该按键数据已经读取，请按其它按键")
                        return@on
                    }
                    copyStr = "PT226X"

                    findViewById<TextView>(R.id.model).text = copyStr
                    for (index in 0..8) {
                        PT2262[index] = data[index]
                    }
                    // Trailer at 45 = 9 + 4 × 9.
                    PT2262[45] = data[18]
                    var code = ""
                    // First key byte is shown as a four-character pattern. Only the eight listed
                    // values are mapped, for example 12 gives 0010, and any other value leaves the
                    // pattern empty. Only the display text changes; the stored bytes stay as
                    // received.
                    if (data[9] == 3.toByte()) {
                        // 0001
                        code = "0001"
                    } else if (data[9] == 12.toByte()) {
                        // 0010
                        code = "0010"
                    } else if (data[9] == 15.toByte()) {
                        // 0011
                        code = "0011"
                    } else if (data[9] == 48.toByte()) {
                        // 0100
                        code = "0100"
                    } else if (data[9] == 51.toByte()) {
                        // 0101
                        code = "0101"
                    } else if (data[9] == 60.toByte()) {
                        // 0110
                        code = "0110"
                    } else if (data[9] == 63.toByte()) {
                        // 0111
                        code = "0111"
                    } else if (data[9] == 192.toByte()) {
                        // 1000
                        code = "1000"
                    }
                    findViewById<TextView>(R.id.tvData).text =
                        code + " " + HandleBluetoothDateUtils.getHexSingleStrings(data.copyOfRange(10, 18))
                    temp_data = data.copyOfRange(9, 18)
                    // Slot offset is time × 9, so time 3 fills buffer 36..44.
                    if (time == 0) {
                        for (index in 9..17) {
                            PT2262[index] = data[index]
                        }
                    } else if (time == 1) {
                        for (index in 9..17) {
                            PT2262[index + 9] = data[index]
                        }
                    } else if (time == 2) {
                        for (index in 9..17) {
                            PT2262[index + 18] = data[index]
                        }
                    } else if (time == 3) {
                        for (index in 9..17) {
                            PT2262[index + 27] = data[index]
                        }
                    }
                    this@CopyActivity.data = PT2262
                    time++
                    handTip(time)
                }
                3 -> {
                    // Needs 22 bytes: a 12-byte key at 9..20 and the trailer at 21, which is
                    // stored at 57 = 9 + 4 × 12.
                    if (data.size < 22) {
                        findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                        return@on
                    } else {
                        findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                    }
                    if (temp_data.isNotEmpty() && HandleBluetoothDateUtils.getHexStrings(temp_data) == HandleBluetoothDateUtils.getHexStrings(
                            data.copyOfRange(9, 21)
                        )
                    ) {
                        toast("该按键数据已经读取，请按其它按键")
                        return@on
                    }
                    copyStr = "AX5326X"

                    findViewById<TextView>(R.id.model).text = copyStr
                    for (index in 0..8) {
                        AX5326[index] = data[index]
                    }
                    AX5326[57] = data[21]
                    // Slots start at 9, 21, 33 and 45.
                    if (time == 0) {
                        for (index in 9..20) {
                            AX5326[index] = data[index]
                        }
                    } else if (time == 1) {
                        for (index in 9..20) {
                            AX5326[index + 12] = data[index]
                        }
                    } else if (time == 2) {
                        for (index in 9..20) {
                            AX5326[index + 24] = data[index]
                        }
                    } else if (time == 3) {
                        for (index in 9..20) {
                            AX5326[index + 36] = data[index]
                        }
                    }
                    findViewById<TextView>(R.id.tvData).text =
                        HandleBluetoothDateUtils.getHexSingleStrings(data.copyOfRange(9, 13)) + " " + HandleBluetoothDateUtils.getHexSingleStrings(
                            data.copyOfRange(13, 21)
                        )
                    temp_data = data.copyOfRange(9, 21)
                    this@CopyActivity.data = AX5326
                    time++
                    handTip(time)
                }
                4 -> {
                    // Same sizes as type 1: a 14-byte key with the trailer at 65.
                    if (data.size < 24) {
                        findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                        return@on
                    } else {
                        findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                    }
                    if (temp_data.isNotEmpty() && HandleBluetoothDateUtils.getHexStrings(temp_data) == HandleBluetoothDateUtils.getHexStrings(
                            data.copyOfRange(9, 23)
                        )
                    ) {
                        toast("该按键数据已经读取，请按其它按键")
                        return@on
                    }
                    copyStr = "LX918"

                    findViewById<TextView>(R.id.model).text = copyStr
                    for (index in 0..8) {
                        LX918[index] = data[index]
                    }
                    LX918[65] = data[23]
                    if (time == 0) {
                        for (index in 9..22) {
                            LX918[index] = data[index]
                        }
                    } else if (time == 1) {
                        for (index in 9..22) {
                            LX918[index + 14] = data[index]
                        }
                    } else if (time == 2) {
                        for (index in 9..22) {
                            LX918[index + 28] = data[index]
                        }
                    } else if (time == 3) {
                        for (index in 9..22) {
                            LX918[index + 42] = data[index]
                        }
                    }
                    // Display splits after 3 key bytes here, not after 4 as in type 1.
                    findViewById<TextView>(R.id.tvData).text =
                        HandleBluetoothDateUtils.getHexSingleStrings(data.copyOfRange(9, 12)) + " " + HandleBluetoothDateUtils.getHexSingleStrings(
                            data.copyOfRange(12, 23)
                        )
                    temp_data = data.copyOfRange(9, 23)
                    this@CopyActivity.data = LX918
                    time++
                    handTip(time)
                }
                5 -> {
                    // Same layout as type 1: a 14-byte key, slots at 9, 23, 37 and 51, trailer at
                    // 65.
                    if (data.size < 24) {
                        findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                        return@on
                    } else {
                        findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                    }
                    if (temp_data.isNotEmpty() && HandleBluetoothDateUtils.getHexStrings(temp_data) == HandleBluetoothDateUtils.getHexStrings(
                            data.copyOfRange(9, 23)
                        )
                    ) {
                        toast("该按键数据已经读取，请按其它按键")
                        return@on
                    }
                    copyStr = "HT6P20X"

                    findViewById<TextView>(R.id.model).text = copyStr
                    for (index in 0..8) {
                        HT6P20[index] = data[index]
                    }
                    HT6P20[65] = data[23]
                    if (time == 0) {
                        for (index in 9..22) {
                            HT6P20[index] = data[index]
                        }
                    } else if (time == 1) {
                        for (index in 9..22) {
                            HT6P20[index + 14] = data[index]
                        }
                    } else if (time == 2) {
                        for (index in 9..22) {
                            HT6P20[index + 28] = data[index]
                        }
                    } else if (time == 3) {
                        for (index in 9..22) {
                            HT6P20[index + 42] = data[index]
                        }
                    }
                    findViewById<TextView>(R.id.tvData).text =
                        HandleBluetoothDateUtils.getHexSingleStrings(data.copyOfRange(9, 13)) + " " + HandleBluetoothDateUtils.getHexSingleStrings(
                            data.copyOfRange(13, 23)
                        )
                    temp_data = data.copyOfRange(9, 23)
                    this@CopyActivity.data = HT6P20
                    time++
                    handTip(time)
                }
                6 -> {
                    // Same layout as type 3: a 12-byte key with the trailer stored at 57.
                    if (data.size < 22) {
                        findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                        return@on
                    } else {
                        findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                    }
                    if (temp_data.isNotEmpty() && HandleBluetoothDateUtils.getHexStrings(temp_data) == HandleBluetoothDateUtils.getHexStrings(
                            data.copyOfRange(9, 21)
                        )
                    ) {
                        toast("该按键数据已经读取，请按其它按键")
                        return@on
                    }
                    copyStr = "HT12X"

                    findViewById<TextView>(R.id.model).text = copyStr
                    for (index in 0..8) {
                        HT12[index] = data[index]
                    }
                    HT12[57] = data[21]
                    if (time == 0) {
                        for (index in 9..20) {
                            HT12[index] = data[index]
                        }
                    } else if (time == 1) {
                        for (index in 9..20) {
                            HT12[index + 12] = data[index]
                        }
                    } else if (time == 2) {
                        for (index in 9..20) {
                            HT12[index + 24] = data[index]
                        }
                    } else if (time == 3) {
                        for (index in 9..20) {
                            HT12[index + 36] = data[index]
                        }
                    }
                    // Key text comes from a type-specific formatter rather than a hex dump.
                    findViewById<TextView>(R.id.tvData).text =
                        HandleBluetoothDateUtils.getHT12Value(data.copyOfRange(9, 21))
                    temp_data = data.copyOfRange(9, 21)
                    this@CopyActivity.data = HT12
                    time++
                    handTip(time)
                }
                7->{
                    // Needs 23 bytes: a 13-byte key at 9..21 and the trailer at 22, which is
                    // stored at 61 = 9 + 4 × 13.
                    if (data.size < 23) {
                        findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                        return@on
                    } else {
                        findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                    }
                    if (temp_data.isNotEmpty() && HandleBluetoothDateUtils.getHexStrings(temp_data) == HandleBluetoothDateUtils.getHexStrings(
                            data.copyOfRange(9, 22)
                        )
                    ) {
                        toast("该按键数据已经读取，请按其它按键")
                        return@on
                    }
                    copyStr = "DOOYA"

                    findViewById<TextView>(R.id.model).text = copyStr
                    for (index in 0..8) {
                        DOOYA[index] = data[index]
                    }
                    DOOYA[61] = data[22]
                    if (time == 0) {
                        for (index in 9..21) {
                            DOOYA[index] = data[index]
                        }
                    } else if (time == 1) {
                        for (index in 9..21) {
                            DOOYA[index + 13] = data[index]
                        }
                    } else if (time == 2) {
                        for (index in 9..21) {
                            DOOYA[index + 26] = data[index]
                        }
                    } else if (time == 3) {
                        for (index in 9..21) {
                            DOOYA[index + 39] = data[index]
                        }
                    }
                    // First 4 key bytes are shown in single-hex form and the other 9 in the
                    // two-character form.
                    findViewById<TextView>(R.id.tvData).text =
                        HandleBluetoothDateUtils.getHexSingleStrings(data.copyOfRange(9, 13)) + " " + HandleBluetoothDateUtils.getHexTowStrings(
                            data.copyOfRange(13, 22)
                        )
                    temp_data = data.copyOfRange(9, 22)
                    this@CopyActivity.data = DOOYA
                    time++
                    handTip(time)
                }
                11->{
                    // Needs 14 bytes: a 4-byte key at 9..12 and the trailer at 13, which is stored
                    // at 25 = 9 + 4 × 4.
                    if (data.size < 14) {
                        findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                        return@on
                    } else {
                        findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                    }
                    if (temp_data.isNotEmpty() && HandleBluetoothDateUtils.getHexStrings(temp_data) == HandleBluetoothDateUtils.getHexStrings(
                            data.copyOfRange(9, 13)
                        )
                    ) {
                        toast("该按键数据已经读取，请按其它按键")
                        return@on
                    }
                    copyStr = "SHARP"
                    findViewById<TextView>(R.id.model).text = copyStr
                    for (index in 0..8) {
                        SHARP[index] = data[index]
                    }
                    SHARP[25] = data[13]
                    if (time == 0) {
                        for (index in 9..12) {
                            SHARP[index] = data[index]
                        }
                    } else if (time == 1) {
                        for (index in 9..12) {
                            SHARP[index + 4] = data[index]
                        }
                    } else if (time == 2) {
                        for (index in 9..12) {
                            SHARP[index + 8] = data[index]
                        }
                    } else if (time == 3) {
                        for (index in 9..12) {
                            SHARP[index + 12] = data[index]
                        }
                    }
                    // Here time is advanced before the text is set, but handTip still gets the new
                    // count as in the other branches.
                    this@CopyActivity.data = SHARP
                    time++
                    findViewById<TextView>(R.id.tvData).text =
                        HandleBluetoothDateUtils.getSharpValue(data.copyOfRange(9, 13))
                    temp_data = data.copyOfRange(9, 13)
                    handTip(time)
                }
                12->{
                    // Needs 15 bytes: a 5-byte key at 9..13 and the trailer at 14, which is stored
                    // at 29 = 9 + 4 × 5.
                    if (data.size < 15) {
                        findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                        return@on
                    } else {
                        findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                    }
                    if (temp_data.isNotEmpty() && HandleBluetoothDateUtils.getHexStrings(temp_data) == HandleBluetoothDateUtils.getHexStrings(
                            data.copyOfRange(9, 14)
                        )
                    ) {
                        toast("该按键数据已经读取，请按其它按键")
                        return@on
                    }
                    copyStr = "DOOYA2"
                    findViewById<TextView>(R.id.model).text = copyStr
                    for (index in 0..8) {
                        DOOYA_2[index] = data[index]
                    }
                    DOOYA_2[29] = data[14]
                    if (time == 0) {
                        for (index in 9..13) {
                            DOOYA_2[index] = data[index]
                        }
                    } else if (time == 1) {
                        for (index in 9..13) {
                            DOOYA_2[index + 5] = data[index]
                        }
                    } else if (time == 2) {
                        for (index in 9..13) {
                            DOOYA_2[index + 10] = data[index]
                        }
                    } else if (time == 3) {
                        for (index in 9..13) {
                            DOOYA_2[index + 15] = data[index]
                        }
                    }
                    findViewById<TextView>(R.id.tvData).text =
                        HandleBluetoothDateUtils.getHexStrings(data.copyOfRange(9, 14))
                    temp_data = data.copyOfRange(9, 14)
                    this@CopyActivity.data = DOOYA_2
                    time++
                    handTip(time)
                }
                14->{
                    // Same layout as type 11: a 4-byte key, slots at 9, 13, 17 and 21, trailer at
                    // 25.
                    if (data.size < 14) {
                        findViewById<TextView>(R.id.errorTip).visibility = View.VISIBLE
                        return@on
                    } else {
                        findViewById<TextView>(R.id.errorTip).visibility = View.GONE
                    }
                    if (temp_data.isNotEmpty() && HandleBluetoothDateUtils.getHexStrings(temp_data) == HandleBluetoothDateUtils.getHexStrings(
                            data.copyOfRange(9, 13)
                        )
                    ) {
                        toast("该按键数据已经读取，请按其它按键")
                        return@on
                    }
                    copyStr = "SPECIAL"
                    findViewById<TextView>(R.id.model).text = copyStr
                    for (index in 0..8) {
                        SPECIAL[index] = data[index]
                    }
                    SPECIAL[25] = data[13]
                    if (time == 0) {
                        for (index in 9..12) {
                            SPECIAL[index] = data[index]
                        }
                    } else if (time == 1) {
                        for (index in 9..12) {
                            SPECIAL[index + 4] = data[index]
                        }
                    } else if (time == 2) {
                        for (index in 9..12) {
                            SPECIAL[index + 8] = data[index]
                        }
                    } else if (time == 3) {
                        for (index in 9..12) {
                            SPECIAL[index + 12] = data[index]
                        }
                    }
                    findViewById<TextView>(R.id.tvData).text =
                        HandleBluetoothDateUtils.getHexStrings(data.copyOfRange(9, 13))
                    temp_data = data.copyOfRange(9, 13)
                    this@CopyActivity.data = SPECIAL
                    time++
                    handTip(time)
                }
            }
        }
        // Copy sets the count back to 0 but keeps the buffers and copyType, so frames taken
        // afterwards overwrite slots from the first. The slot picker opens only when the connected
        // device's name contains Magic; otherwise the link is dropped and the device screen opens.
        findViewById<Button>(R.id.copy).setOnClickListener {
            time = 0
            findViewById<TextView>(R.id.tip).text = "请按下第一个键"
            if (BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice) &&
                BleManager.getInstance().bleDevice.name.contains("Magic")
            ) {
                sendHscData()
            } else {
                BleManager.getInstance().disconnect()
                toast("请连接子机")
                startUI(BlueMangerActivity::class.java)

            }
        }
        // Reset puts every field back to its initial value and clears the shown values. New arrays
        // replace the buffers, so data no longer refers to any type buffer and the type lock is
        // released.
        findViewById<Button>(R.id.retodo).setOnClickListener {
            //重置
            time = 0
            handTip(time)
            copyType = -1
            time = 0
            copyStr = ""

            mode = ""
            malv = ""
            pinlv = ""
            bit = ""

            hscData = ByteArray(68)

            PT2240 = ByteArray(68)
            AX5326 = ByteArray(68)
            DOOYA = ByteArray(68)
            HT6P20 = ByteArray(68)
            HT12 = ByteArray(68)
            PT2262 = ByteArray(68)
            LX918 = ByteArray(68)
            SHARP = ByteArray(68)
            DOOYA_2 = ByteArray(68)
            SPECIAL = ByteArray(68)

            // A fresh dialog instance replaces the one created with the activity.
            dialog = BlueMangerDialog()

            data = ByteArray(68) //下载的数据

            temp_data = byteArrayOf()
            findViewById<TextView>(R.id.errorTip).visibility = View.GONE
            findViewById<TextView>(R.id.tvData).text = ""
            findViewById<TextView>(R.id.model).text = ""
            findViewById<ClearEditText>(R.id.tvRate).setText("")
            findViewById<TextView>(R.id.tvBit).text = ""
            findViewById<TextView>(R.id.tvMalv).text = ""
        }
    }

    /**
     * Sets the prompt for count time: 0 asks for the first key, 1 to 3 ask for the next key and
     * mention the copy button, and 4 says all data is collected. Any other value leaves the prompt
     * unchanged.
     */
    fun handTip(time: Int) {
        when (time) {
            0 -> {
                findViewById<TextView>(R.id.tip).text = "请按下第一个键"
            }
            1 -> {
                findViewById<TextView>(R.id.tip).text = "请按下第二个键，点击遥控拷贝按钮进行拷贝"
            }
            2 -> {
                findViewById<TextView>(R.id.tip).text = "请按下第三个键，点击遥控拷贝按钮进行拷贝"
            }
            3 -> {
                findViewById<TextView>(R.id.tip).text = "请按下第四个键，点击遥控拷贝按钮进行拷贝"
            }
            4 -> {
                findViewById<TextView>(R.id.tip).text = "点击遥控拷贝按钮进行拷贝"
                toast("数据已全部采集，请拷贝")
            }
        }
    }

    /**
     * Opens the target-slot picker. Confirming sends a 70-byte frame: byte 0 is the chosen index
     * (0 for the first entry, 1 to 7 for the numbered ones), byte 1 is copyType, and bytes 2..69
     * are the 68-byte data buffer with the current frequency written in.
     */
    fun sendHscData() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("选择要拷贝的遥控位")
        // Starts at 1 to match the item preselected below, so confirming without touching the list
        // sends 1.
        var defvalue = 1

        builder.setSingleChoiceItems(
            arrayOf(
                "汽车钥匙", "遥控1", "遥控2", "遥控3", "遥控4",
                "遥控5", "遥控6", "遥控7"
            ), 1,
            DialogInterface.OnClickListener { _, which ->
                defvalue = which
            }
        )
        //确定按钮的响应事件
        builder.setPositiveButton(
            getString(R.string.comfirm),
            DialogInterface.OnClickListener { di, i ->
                if (findViewById<ClearEditText>(R.id.tvRate).text.toString().toDoubleOrNull() == null) {
                    // If the rate field does not parse as a number, nothing is sent.
                    toast("请输入频率")
                    return@OnClickListener
                }
                showProcess(getString(R.string.ready_data_tip))
                val tvRate = findViewById<ClearEditText>(R.id.tvRate).text
                val rateMhz: Double = java.lang.Double.parseDouble(tvRate.toString())
                // Converts the entered MHz back to an integer frequency: 433.92 × 1,000,000 =
                // 433920000, split into 4 bytes. toLong drops any fraction.
                val pinlv: ByteArray = HandleBluetoothDateUtils.get4HexbyLong((rateMhz * 1000000).toLong())
                // Because data refers to the current type's buffer, these writes also update that
                // buffer.
                data[1] = pinlv[0]
                data[2] = pinlv[1]
                data[3] = pinlv[2]
                data[4] = pinlv[3]
                // Shifted copy where dataNew[i] = data[i − 2], so data[0] lands at 2 and data[67]
                // at 69.
                val dataNew = ByteArray(70)
                dataNew[0] = defvalue.toByte()
                // With no capture yet, copyType is still -1 and goes out as the byte value -1.
                dataNew[1] = copyType.toByte()
                for (index in 2..69) {
                    dataNew[index] = data[index - 2]
                }
                // The progress shown above is hidden only by the download_error and
                // DOWNLOAD_SUCCESS handlers.
                RxBus.getInstance().post("SET_COPY_TYPE", dataNew)
            }
        )

        //取消按钮的响应事件
        builder.setNegativeButton(
            getString(R.string.cancel),
            DialogInterface.OnClickListener { di, _ ->
                di.dismiss()
            }
        )
        val dialog = builder.create()
        // Touches outside the picker do not close it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }


    override fun onDestroy() {
        // STOP_WRITE is posted on destroy as well, so leaving the screen mid-download also signals
        // a stop.
        super.onDestroy()
        RxBus.getInstance().post("STOP_WRITE", true)
    }
}
