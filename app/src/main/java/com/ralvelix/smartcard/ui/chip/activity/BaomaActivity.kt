/*
 * Shows and edits a byte array passed in under the "data" extra, then sends the edited array back
 * through RxBus. initView fills text fields from fixed offsets: single bytes as hex, four-byte
 * groups scaled down by 1,000,000 to two decimals, and two-byte groups divided by 4. Bytes 7 and
 * 10 are matched against one band column of the table that initList builds. Row clicks open helper
 * screens with an event key, and mRxManager handlers registered under the same keys copy the
 * returned values into the fields. On confirm the field texts are converted back into the same
 * offsets, byte 30 is set, a checksum goes into byte 31, the array is posted as "FINISH_BAOMA" and
 * the screen closes.
 */
package com.ralvelix.smartcard.ui.chip.activity

import android.content.Intent
import android.view.View
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.jni.AesCrcCalculate
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.chip.BaomaData
import com.dalralio.common.utils.e
import com.dalralio.common.utils.toast
import kotlinx.android.synthetic.main.activity_baoma.*
import rx.functions.Action1
import java.math.BigDecimal

/**
 * initView and the click handlers share two fields, and the array read when the screen opens is
 * edited in place and then posted.
 */
class BaomaActivity : BaseActivity() {
    /**
     * Starts empty and is replaced in initView; the code reads and writes indexes 1 through 31, so
     * the incoming array needs at least 32 bytes.
     */
    var param = byteArrayOf()
    /**
     * Rows of a display label plus one code byte per band, filled by initList before any lookup
     * runs and also handed to the power picker screens.
     */
    var list = arrayListOf<BaomaData>()

    override fun initView() {
        title = getString(R.string.my_custom)
        // Must run before the power lookups further down, because they scan this list.
        initList()
        param = intent.getByteArrayExtra("data")
        // Each of bytes 1 to 4 becomes an editable hex string; confirm later requires exactly two
        // characters per field before converting it back.
        suoche_value.setText(HandleBluetoothDateUtils.getHexStrings(param[1]))
        weixiang_value.setText(HandleBluetoothDateUtils.getHexStrings(param[2]))
        jiesuo_value.setText(HandleBluetoothDateUtils.getHexStrings(param[3]))
        xunche_value.setText(HandleBluetoothDateUtils.getHexStrings(param[4]))

        // The origin_ fields get the same four bytes but are not read by confirm, so they keep the
        // values as they arrived.
        origin_suoche_value.setText(HandleBluetoothDateUtils.getHexStrings(param[1]))
        origin_weixiang_value.setText(HandleBluetoothDateUtils.getHexStrings(param[2]))
        origin_jiesuo_value.setText(HandleBluetoothDateUtils.getHexStrings(param[3]))
        origin_xunche_value.setText(HandleBluetoothDateUtils.getHexStrings(param[4]))

        val rate1 =
            BigDecimal((HandleBluetoothDateUtils.getLongBy4Bytes(param.copyOfRange(14, 18)) / 1000000f).toDouble())
                .setScale(2, BigDecimal.ROUND_HALF_UP)
        rate_data1.text = rate1.toString()

        // Byte 13 sets how many rate rows are shown: 1 hides rows 2-4, 2 hides rows 3-4 and 3
        // hides row 4. Any other value shows all four rows and fills rates 2-4 from bytes 18..29
        // in four-byte steps.
        if (param[13] == 0x01.toByte()) {
            ll_rate_type2.visibility = View.GONE
            ll_rate_type3.visibility = View.GONE
            ll_rate_type4.visibility = View.GONE
        } else if (param[13] == 0x02.toByte()) {
            ll_rate_type3.visibility = View.GONE
            ll_rate_type4.visibility = View.GONE
            rate_data2.text = BigDecimal((HandleBluetoothDateUtils.getLongBy4Bytes(
                param.copyOfRange(
                    18,
                    22
                )
            ) / 1000000f).toDouble())
                .setScale(2, BigDecimal.ROUND_HALF_UP).toDouble().toString()
        } else if (param[13] == 0x03.toByte()) {
            ll_rate_type4.visibility = View.GONE
            rate_data2.text = BigDecimal((HandleBluetoothDateUtils.getLongBy4Bytes(
                param.copyOfRange(
                    18,
                    22
                )
            ) / 1000000f).toDouble())
                .setScale(2, BigDecimal.ROUND_HALF_UP).toDouble().toString()
            rate_data3.text = BigDecimal((HandleBluetoothDateUtils.getLongBy4Bytes(
                param.copyOfRange(
                    22,
                    26
                )
            ) / 1000000f).toDouble())
                .setScale(2, BigDecimal.ROUND_HALF_UP).toDouble().toString()
        } else {
            rate_data2.text = BigDecimal((HandleBluetoothDateUtils.getLongBy4Bytes(
                param.copyOfRange(
                    18,
                    22
                )
            ) / 1000000f).toDouble())
                .setScale(2, BigDecimal.ROUND_HALF_UP).toDouble().toString()
            rate_data3.text = BigDecimal((HandleBluetoothDateUtils.getLongBy4Bytes(
                param.copyOfRange(
                    22,
                    26
                )
            ) / 1000000f).toDouble())
                .setScale(2, BigDecimal.ROUND_HALF_UP).toDouble().toString()
            rate_data4.text = BigDecimal((HandleBluetoothDateUtils.getLongBy4Bytes(
                param.copyOfRange(
                    26,
                    30
                )
            ) / 1000000f).toDouble())
                .setScale(2, BigDecimal.ROUND_HALF_UP).toDouble().toString()
        }

        // Bytes 8..9 are read as an int and integer-divided by 4, and confirm multiplies by 4
        // again, so a stored 402 shows as 100 and goes back as 400.
        zhineng_value.text =
            ((HandleBluetoothDateUtils.getIntBy2Bytes(param.copyOfRange(8, 10))) / 4).toString()
        // Same scaling for bytes 11..12; byte 10, which sits between the two groups, is matched
        // separately below.
        yaokong_value.text = ((HandleBluetoothDateUtils.getIntBy2Bytes(
            param.copyOfRange(
                11,
                13
            ))) / 4).toString()

        // Pick the power table column from the frequency band in MHz
        var rxfreq: Float = HandleBluetoothDateUtils.getLongBy4Bytes(
            param.copyOfRange(
                14,
                18
            )
        ) / 1000000f
        // 433.92 falls in 400..799 and picks 433. A value in a gap between the ranges, such as
        // 399.5, or anything outside 300..899, picks 915 through else.
        var freq = when (rxfreq) {
            in 300f..399f -> 315
            in 400f..799f -> 433
            in 800f..899f -> 868
            else -> 915
        }
        // Scans the whole list and keeps the last row whose byte in the chosen band column equals
        // byte 7; if no row matches, the field keeps its layout text.
        if (freq == 315) {
            list.forEach {
                if (it.rate315 == param[7])
                    zhinenggonglv_value.text = it.value
            }
        } else if (freq == 433) {
            list.forEach {
                if (it.rate433 == param[7])
                    zhinenggonglv_value.text = it.value
            }
        } else if (freq == 868) {
            list.forEach {
                if (it.rate868 == param[7])
                    zhinenggonglv_value.text = it.value
            }
        } else {
            list.forEach {
                if (it.rate915 == param[7])
                    zhinenggonglv_value.text = it.value
            }
        }

        // Same band lookup, this time for byte 10, into the other power field.
        if (freq == 315) {
            list.forEach {
                if (it.rate315 == param[10])
                    yaokonggonglv_value.text = it.value
            }
        } else if (freq == 433) {
            list.forEach {
                if (it.rate433 == param[10])
                    yaokonggonglv_value.text = it.value
            }
        } else if (freq == 868) {
            list.forEach {
                if (it.rate868 == param[10])
                    yaokonggonglv_value.text = it.value
            }
        } else {
            list.forEach {
                if (it.rate915 == param[10])
                    yaokonggonglv_value.text = it.value
            }
        }
        // Each hex field must be exactly two characters before anything in param is changed, so a
        // rejected confirm leaves the array untouched.
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (suoche_value.text.toString().length != 2) {
                    toast(this@BaomaActivity, getString(R.string.s1))
                    return
                }
                if (weixiang_value.text.toString().length != 2) {
                    toast(this@BaomaActivity, getString(R.string.s2))
                    return
                }
                if (jiesuo_value.text.toString().length != 2) {
                    toast(this@BaomaActivity, getString(R.string.s3))
                    return
                }
                if (xunche_value.text.toString().length != 2) {
                    toast(this@BaomaActivity, getString(R.string.s4))
                    return
                }

                // Only the first byte returned by stringToByte is kept.
                param[1] =
                    HandleBluetoothDateUtils.stringToByte(suoche_value.text.toString())[0]
                param[2] =
                    HandleBluetoothDateUtils.stringToByte(weixiang_value.text.toString())[0]
                param[3] =
                    HandleBluetoothDateUtils.stringToByte(jiesuo_value.text.toString())[0]
                param[4] =
                    HandleBluetoothDateUtils.stringToByte(xunche_value.text.toString())[0]

                // Reverses the display scaling: 433.92 times 1,000,000 is turned into a long with
                // toLong, which drops any fraction, and the result is split into four bytes for
                // 14..17.
                val txrate =
                    HandleBluetoothDateUtils.get4HexbyLong((rate_data1.text.toString().toDouble() * 1000000).toLong())
                for (i in 0..3) {
                    param[14 + i] = txrate[i]
                }

                // Extra rate slots are written only when byte 13 is 2, 3 or 4, and each step fills
                // one more four-byte group from 18 upward; any other value writes rate 1 only.
                if (param[13] == 0x02.toByte()) {
                    val rxrate2 =
                        HandleBluetoothDateUtils.get4HexbyLong((rate_data2.text.toString().toDouble() * 1000000).toLong())
                    for (i in 0..3) {
                        param[18 + i] = rxrate2[i]
                    }
                } else if (param[13] == 0x03.toByte()) {
                    val rxrate2 =
                        HandleBluetoothDateUtils.get4HexbyLong((rate_data2.text.toString().toDouble() * 1000000).toLong())
                    for (i in 0..3) {
                        param[18 + i] = rxrate2[i]
                    }
                    val rxrate3 =
                        HandleBluetoothDateUtils.get4HexbyLong((rate_data3.text.toString().toDouble() * 1000000).toLong())
                    for (i in 0..3) {
                        param[22 + i] = rxrate3[i]
                    }
                } else if (param[13] == 0x04.toByte()) {
                    val rxrate2 =
                        HandleBluetoothDateUtils.get4HexbyLong((rate_data2.text.toString().toDouble() * 1000000).toLong())
                    for (i in 0..3) {
                        param[18 + i] = rxrate2[i]
                    }
                    val rxrate3 =
                        HandleBluetoothDateUtils.get4HexbyLong((rate_data3.text.toString().toDouble() * 1000000).toLong())
                    for (i in 0..3) {
                        param[22 + i] = rxrate3[i]
                    }
                    val rxrate4 =
                        HandleBluetoothDateUtils.get4HexbyLong((rate_data4.text.toString().toDouble() * 1000000).toLong())
                    for (i in 0..3) {
                        param[26 + i] = rxrate4[i]
                    }
                }


                // Multiplying by 4 restores the scale removed for display, and the result is split
                // into two bytes at 8..9; the yaokong value goes to 11..12 the same way.
                val zhKong =
                    HandleBluetoothDateUtils.get2HexbyInt(zhineng_value.text.toString().toInt() * 4)
                for (i in 0..1) {
                    param[8 + i] = zhKong[i]
                }
                val yaokong =
                    HandleBluetoothDateUtils.get2HexbyInt(yaokong_value.text.toString().toInt() * 4)
                for (i in 0..1) {
                    param[11 + i] = yaokong[i]
                }
                // Set before the checksum is computed, so byte 30 is covered by it.
                param[30] = 1
                // CRC8 over bytes 0..30, stored in the last byte
                var check = AesCrcCalculate.crc8Calc(param.copyOfRange(0, 31), 31)
                param[31] = check
                // Posted only after byte 31 holds the checksum, so receivers of FINISH_BAOMA get
                // the array with every field already written.
                RxBus.getInstance().post("FINISH_BAOMA", param)

                e(this@BaomaActivity, HandleBluetoothDateUtils.getHexString(param))
                // finish() runs right after the post, so the screen closes whether or not anything
                // handles the event.
                finish()
            }
        })
        // Passes the lookup table and rate1 as computed when the screen opened; a later
        // SELECT_RATE1 result changes the rate_data1 text but not rate1. The event string matches
        // the handler key registered below, so a BaomaData posted under it sets the power text.
        ll_zhinenggonglv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent =
                    Intent(this@BaomaActivity, SelectGonglvActivity().javaClass)
                intent.putExtra("data", list)
                intent.putExtra("rate", rate1)
                intent.putExtra("event", "SELECT_ZHINENGGONGLV")
                startActivity(intent)
            }
        })
        // Same picker for the other power field, keyed SELECT_YAOKONGGONGLV.
        ll_yaokonggonglv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent =
                    Intent(this@BaomaActivity, SelectGonglvActivity().javaClass)
                intent.putExtra("data", list)
                intent.putExtra("rate", rate1)
                intent.putExtra("event", "SELECT_YAOKONGGONGLV")
                startActivity(intent)
            }
        })
        // Sends the current text as the starting value; a string returned under SELECT_ZHINENGMALV
        // replaces zhineng_value, and confirm later parses it with toInt.
        ll_zhinengmalv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent =
                    Intent(this@BaomaActivity, InputValueActivity().javaClass)
                intent.putExtra("title", getString(R.string.time))
                intent.putExtra("type", "SELECT_ZHINENGMALV")
                intent.putExtra("value", zhineng_value.text.toString())
                startActivity(intent)
            }
        })
        // Same input screen for the yaokong value, returning under SELECT_YAOKONGMALV.
        ll_yaokong.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent =
                    Intent(this@BaomaActivity, InputValueActivity().javaClass)
                intent.putExtra("title", getString(R.string.time))
                intent.putExtra("type", "SELECT_YAOKONGMALV")
                intent.putExtra("value", yaokong_value.text.toString())
                startActivity(intent)
            }
        })
        // Each rate row opens the same screen with its own event key and current text; the
        // matching SELECT_RATEn handler below writes the result into that row.
        ll_rate_type1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(this@BaomaActivity, SelectBaomaRateActivity().javaClass)
                intent.putExtra("event", "SELECT_RATE1")
                intent.putExtra("rate", rate_data1.text.toString())
                startActivity(intent)
            }
        })
        ll_rate_type2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(this@BaomaActivity, SelectBaomaRateActivity().javaClass)
                intent.putExtra("event", "SELECT_RATE2")
                intent.putExtra("rate", rate_data2.text.toString())
                startActivity(intent)
            }
        })
        ll_rate_type3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(this@BaomaActivity, SelectBaomaRateActivity().javaClass)
                intent.putExtra("event", "SELECT_RATE3")
                intent.putExtra("rate", rate_data3.text.toString())
                startActivity(intent)
            }
        })
        ll_rate_type4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(this@BaomaActivity, SelectBaomaRateActivity().javaClass)
                intent.putExtra("event", "SELECT_RATE4")
                intent.putExtra("rate", rate_data4.text.toString())
                startActivity(intent)
            }
        })
        // These handlers only change field text; nothing is written into param until confirm reads
        // the fields.
        mRxManager.on("SELECT_YAOKONGGONGLV", object : Action1<BaomaData> {
            override fun call(t: BaomaData?) {
                yaokonggonglv_value.text = t!!.value
            }
        })
        mRxManager.on("SELECT_ZHINENGGONGLV", object : Action1<BaomaData> {
            override fun call(t: BaomaData?) {
                zhinenggonglv_value.text = t!!.value
            }
        })
        mRxManager.on("SELECT_YAOKONGMALV", object : Action1<String> {
            override fun call(t: String?) {
                yaokong_value.text = t
            }
        })
        mRxManager.on("SELECT_ZHINENGMALV", object : Action1<String> {
            override fun call(t: String?) {
                zhineng_value.text = t
            }
        })
        mRxManager.on("SELECT_RATE1", object : Action1<String> {
            override fun call(t: String?) {
                rate_data1.text = t
            }
        })
        mRxManager.on("SELECT_RATE2", object : Action1<String> {
            override fun call(t: String?) {
                rate_data2.text = t
            }
        })
        mRxManager.on("SELECT_RATE3", object : Action1<String> {
            override fun call(t: String?) {
                rate_data3.text = t
            }
        })
        mRxManager.on("SELECT_RATE4", object : Action1<String> {
            override fun call(t: String?) {
                rate_data4.text = t
            }
        })
    }

    /**
     * Eight rows, each holding a label and one code byte per band; values above 0x7F need toByte()
     * because Kotlin bytes are signed.
     */
    private fun initList() {
        list.add(BaomaData("-30", 0x12, 0x12, 0x03, 0x03))
        list.add(BaomaData("-20", 0x0D, 0x0E, 0x0F, 0x0E))
        list.add(BaomaData("-15", 0x1C, 0x1D, 0x1E, 0x1E))
        list.add(BaomaData("-10", 0x34, 0x34, 0x27, 0x27))
        list.add(BaomaData("0", 0x51, 0x60, 0x50, 0x8E.toByte()))
        list.add(BaomaData("5", 0x85.toByte(), 0x84.toByte(), 0x81.toByte(), 0xCD.toByte()))
        list.add(BaomaData("7", 0xCB.toByte(), 0xC8.toByte(), 0xCB.toByte(), 0xC7.toByte()))
        list.add(BaomaData("10", 0xC2.toByte(), 0xC0.toByte(), 0xC2.toByte(), 0xC0.toByte()))
    }

    /**
     * The synthetic import binds this layout's views to the field names used throughout initView.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_baoma
    }

}
