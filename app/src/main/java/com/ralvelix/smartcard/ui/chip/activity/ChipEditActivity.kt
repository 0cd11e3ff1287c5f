/*
 * Builds and sends a radio-remote programming packet from four editable key pages, and remembers
 * the last edit between visits. On startup the single saved row is loaded into four
 * ChipEditFragment pages and into the chip, modulation, frequency, pulse width and timing fields,
 * and bus events then keep those fields current. On the create button, if a Bluetooth device is
 * connected, the selected chip's byte array gets a header from handHeader, each page's key and
 * remote strings are packed into it, and it is posted with a command byte as "WRITE_REMOTE_DATA".
 * onDestroy writes the current fields and page values back as the same row, so each edit replaces
 * the previous one.
 */
package com.ralvelix.smartcard.ui.chip.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.clj.fastble.BleManager
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.google.android.material.tabs.TabLayout
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.data.RemoteEditEntity
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.blue.BlueMangerActivity
import com.ralvelix.smartcard.ui.chip.fragment.ChipEditFragment
import com.dalralio.common.utils.e
import com.dalralio.common.utils.load
import com.dalralio.common.utils.startUI

import kotlinx.android.synthetic.main.activity_chip_edit.*

import rx.functions.Action1

/**
 * The per-chip arrays are fields reused on every click, so any byte the encoding does not write
 * keeps its earlier value or stays zero. The string fields hold their defaults until the saved row
 * or a bus event replaces them, and each must parse as a number when a packet is built.
 */
class ChipEditActivity : BaseActivity() {
    lateinit var PT2240: ByteArray
    lateinit var PT2262: ByteArray
    lateinit var AX5326: ByteArray
    lateinit var LX918: ByteArray
    lateinit var HT6P20X: ByteArray
    lateinit var HT12X: ByteArray
    lateinit var DOOYA: ByteArray
    lateinit var SHARP: ByteArray
    lateinit var DOOYA2: ByteArray
    var param: ByteArray = byteArrayOf()
    var chipType: String = "PT2240"
    var rateType: String = "ASK"
    var rate: String = "315.00"
    var time: String = "9000"
    var maikuan: String = "400"

    override fun getLayoutId(): Int = R.layout.activity_chip_edit

    private val mFragments = ArrayList<ChipEditFragment>()
    private var mAdapter: FragmentPagerAdapter? = null

    /**
     * The sizes fix the packet length per chip, excluding the leading command byte: for example
     * PT2240 sends 1 + 68 = 69 bytes. DOOYA2 is a constant table sent as it stands, and no page
     * input is merged into it.
     */
    init {
        PT2240 = ByteArray(68)
        PT2262 = ByteArray(28)
        AX5326 = ByteArray(60)
        LX918 = ByteArray(68)
        HT6P20X = ByteArray(68)
        HT12X = ByteArray(60)
        DOOYA = ByteArray(64)
        SHARP = ByteArray(28)
        DOOYA2 = byteArrayOf(
            0x00,0x19,0xDD.toByte(),0x18,0x00,0x04,0x9C.toByte(),0x78,0x36,0x16,0x74,0x06,0x05,0x6C,
            0x01,0x00,0x02,0x00,0x02,0x01,0x00,0x02,0x00,0x02,0x01,0x00,0x02,0x00,0x02,0x08
        )
    }

    override fun initView() {
        setTitle(getString(R.string.chip_edit))
        initTabLayout(MyApplication.App().mDaoSession.remoteEditEntityDao.queryBuilder().list())
        // Each event only stores the new value. Nothing is encoded until the button is pressed, so
        // the order of events does not matter, and the last value of each kind wins.
        mRxManager.on("SELECT_CHIP",
            Action1<String>{
                chipType = it
                // DOOYA2 is only warned about, and chipType is still set. A later click sends the
                // fixed DOOYA2 table, whatever the pages contain.
                if (it == "DOOYA2"){
                    showTipDialog(getString(R.string.no_edit), {})
                }
            }
        )

        mRxManager.on("SELECT_RATE",
            Action1<String>{
                rateType = it
            }
        )

        mRxManager.on("SELECT_TIME",
            Action1<String>{
                time = it
            }
        )
        mRxManager.on("SELECT_MAIKUAN",
            Action1<String>{
                maikuan = it
            }
        )

        mRxManager.on("SELECT_TIAOZHI",
            Action1<String>{
                rate = it
            }
        )


        // If no device is connected, nothing is built: the Bluetooth manager screen opens and this
        // screen stays.
        findViewById<Button>(R.id.create_control).setOnClickListener {
            if(BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)){

                // Each branch writes four slots, one per page, starting at index 9 after the
                // header. The slot width is 14 for PT2240, HT6P20X and LX918, 12 for AX5326 and
                // HT12X, 13 for DOOYA and 4 for SHARP. Key and remote bytes together must fit in
                // that width; otherwise they spill into the next slot, the timing byte or past the
                // array end. A chipType that matches no branch leaves param unchanged, empty on
                // the first click, and that value is still posted.
                if(chipType == "PT2240"){
                    handHeader(PT2240)
                    for(i in 0..3){
                        val keyValue = mFragments.get(i).getKeyValue()
                        val remoteValue= mFragments.get(i).getRemoteValue()
                        var keyByte2240 = get2240KeyByte(keyValue)
                        var remoteDataByte = getRemoteDataByte(remoteValue)
                        var keyAndRemote = HandleBluetoothDateUtils.concat(keyByte2240,remoteDataByte)
                        // PT2240 is the only slot layout whose combined key+remote bytes are
                        // reversed before they are copied in.
                        var resver = HandleBluetoothDateUtils.reverseBytes(keyAndRemote)
                        for (j in resver.indices){
                            // With slot 3 and 14 bytes, the writes land at 51..64, which leaves
                            // index 65 free for the timing byte.
                            PT2240[(i*14)+9+j] = resver[j]
                        }
                    }
                    // Timing byte: time divided by four pulse widths, using integer division and
                    // then truncated to 8 bits. With the defaults, 9000 / (400 * 4) = 5. A maikuan
                    // of "0" throws on the division, and non-numeric text throws when parsed.
                    PT2240[65] = ((time.toLong() / (maikuan.toLong() * 4))).toInt().toByte()
                    param = HandleBluetoothDateUtils.concat(byteArrayOf(0x01),PT2240)
                }else if(chipType == "HT6P20X"){
                    handHeader(HT6P20X)
                    for(i in 0..3){
                        val keyValue = mFragments.get(i).getKeyValue()
                        val remoteValue= mFragments.get(i).getRemoteValue()
                        var keyByte = getKeyByte(keyValue)
                        var remoteDataByte = getRemoteDataByte(remoteValue)
                        var keyAndRemote = HandleBluetoothDateUtils.concat(keyByte,remoteDataByte)
                        for (j in keyAndRemote.indices){
                            HT6P20X[(i*14)+9+j] = keyAndRemote[j]
                        }
                    }
                    HT6P20X[65] = ((time.toLong() / (maikuan.toLong() * 4))).toInt().toByte()
                    param = HandleBluetoothDateUtils.concat(byteArrayOf(0x05),HT6P20X)
                }else if(chipType == "LX918"){
                    handHeader(LX918)
                    for(i in 0..3){
                        val keyValue = mFragments.get(i).getKeyValue()
                        val remoteValue= mFragments.get(i).getRemoteValue()
                        var keyByte = getKeyByte(keyValue)
                        var remoteDataByte = getRemoteDataByte(remoteValue)
                        var keyAndRemote = HandleBluetoothDateUtils.concat(keyByte,remoteDataByte)
                        for (j in keyAndRemote.indices){
                            LX918[(i*14)+9+j] = keyAndRemote[j]
                        }
                    }
                    LX918[65] = ((time.toLong() / (maikuan.toLong() * 4))).toInt().toByte()
                    param = HandleBluetoothDateUtils.concat(byteArrayOf(0x04),LX918)
                }else if(chipType == "AX5326"){
                    handHeader(AX5326)
                    for(i in 0..3){
                        val keyValue = mFragments.get(i).getKeyValue()
                        val remoteValue= mFragments.get(i).getRemoteValue()
                        var keyByte = getKeyByte(keyValue)
                        var remoteDataByte = getRemoteDataByte(remoteValue)
                        var keyAndRemote = HandleBluetoothDateUtils.concat(keyByte,remoteDataByte)
                        for (j in keyAndRemote.indices){
                            // Slot 3 covers 45..56 here, so the timing byte goes at 57.
                            AX5326[(i*12)+9+j] = keyAndRemote[j]
                        }
                    }
                    AX5326[57] = ((time.toLong() / (maikuan.toLong() * 4))).toInt().toByte()
                    param = HandleBluetoothDateUtils.concat(byteArrayOf(0x03),AX5326)
                }else if(chipType == "HT12X"){
                    handHeader(HT12X)
                    for(i in 0..3){
                        val keyValue = mFragments.get(i).getKeyValue()
                        val remoteValue= mFragments.get(i).getRemoteValue()
                        var keyByte = getKeyByte(keyValue)
                        var remoteDataByte = getRemoteDataByte(remoteValue)
                        var keyAndRemote = HandleBluetoothDateUtils.concat(keyByte,remoteDataByte)
                        for (j in keyAndRemote.indices){
                            HT12X[(i*12)+9+j] = keyAndRemote[j]
                        }
                    }
                    HT12X[57] = ((time.toLong() / (maikuan.toLong() * 4))).toInt().toByte()
                    param = HandleBluetoothDateUtils.concat(byteArrayOf(0x06),HT12X)
                }else if(chipType == "DOOYA"){
                    handHeader(DOOYA)
                    for(i in 0..3){
                        val keyValue = mFragments.get(i).getKeyValue()
                        val remoteValue= mFragments.get(i).getRemoteValue()
                        var keyByte = getKeyByte(keyValue)
                        var remoteDataByte = getRemoteDataByte(remoteValue)
                        var keyAndRemote = HandleBluetoothDateUtils.concat(keyByte,remoteDataByte)
                        for (j in keyAndRemote.indices){
                            // Slot 3 covers 48..60, so the timing byte goes at 61.
                            DOOYA[(i*13)+9+j] = keyAndRemote[j]
                        }
                    }
                    DOOYA[61] = ((time.toLong() / (maikuan.toLong() * 4))).toInt().toByte()
                    param = HandleBluetoothDateUtils.concat(byteArrayOf(0x07),DOOYA)
                }else if(chipType == "SHARP"){
                    handHeader(SHARP)
                    for(i in 0..3){
                        val keyValue = mFragments.get(i).getKeyValue()
                        val remoteValue= mFragments.get(i).getRemoteValue()
                        var keyAndRemote = getSHARPRemoteDataByte(keyValue,remoteValue)
                        for (j in keyAndRemote.indices){
                            // Each SHARP slot takes at most the 4 bytes at 9+4i, covering 9..24 in
                            // all, with the timing byte at 25.
                            SHARP[(i*4)+9+j] = keyAndRemote[j]
                        }
                    }
                    SHARP[25] = ((time.toLong() / (maikuan.toLong() * 4))).toInt().toByte()
                    param = HandleBluetoothDateUtils.concat(byteArrayOf(0x0b),SHARP)
                }else if(chipType == "DOOYA2"){
                    // handHeader is not called, so rate, pulse width and modulation have no effect
                    // on this packet.
                    param = HandleBluetoothDateUtils.concat(byteArrayOf(0x0c),DOOYA2)
                }else if(chipType == "PT2262"){
                    handHeader(PT2262)
                    for(i in 0..3){
                        val keyValue = mFragments.get(i).getKeyValue()
                        val remoteValue= mFragments.get(i).getRemoteValue()
                        // getPT2262 must return at least three bytes. Key bytes fill indices
                        // 9..12, one per page. Remote byte pairs fill 14..21, two per page, so
                        // index 13 is never written.
                        var keyAndRemote = getPT2262(keyValue,remoteValue)
                        PT2262[i+9] = keyAndRemote[0]
                        PT2262[(i*2)+14] = keyAndRemote[1]
                        PT2262[(i*2)+1+14] = keyAndRemote[2]
                    }
                    PT2262[22] = ((time.toLong() / (maikuan.toLong() * 4))).toInt().toByte()
                    param = HandleBluetoothDateUtils.concat(byteArrayOf(0x02),PT2262)
                }
                e(HandleBluetoothDateUtils.getHexString(param))
                // The screen closes right after posting, so the packet goes out through the bus
                // and not through a return value.
                RxBus.getInstance().post("WRITE_REMOTE_DATA",param)

                finish()
            }else{
                startUI(BlueMangerActivity().javaClass)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chip_edit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // set1 restores the defaults by resetting each page and posting the same event names
            // that initView listens to. The default carrier on reset is "433.00", not the "315.00"
            // used in the field defaults.
            android.R.id.home->finish()
            R.id.set1->{
                mFragments.get(0).reSet()
                mFragments.get(1).reSet()
                mFragments.get(2).reSet()
                mFragments.get(3).reSet()
                RxBus.getInstance().post("SELECT_CHIP","PT2240")
                RxBus.getInstance().post("SELECT_RATE","ASK")
                RxBus.getInstance().post("SELECT_MAIKUAN","400")
                RxBus.getInstance().post("SELECT_TIME","9000")
                RxBus.getInstance().post("SELECT_TIAOZHI","433.00")
            }
        }
        return true
    }
    /**
     * Only the first row of the list is used; onDestroy always saves with id "1". With no saved
     * row, the fragments get no arguments and the string fields keep their defaults. Each bundle
     * holds the whole row under "data" plus that page's own key and remote strings.
     */
    private fun initTabLayout(remoteEditEntity: List<RemoteEditEntity>?) {
        val mFragment1 = ChipEditFragment()
        val mFragment2 = ChipEditFragment()
        val mFragment3 = ChipEditFragment()
        val mFragment4 = ChipEditFragment()
        if (remoteEditEntity!=null&& remoteEditEntity.size>0){
            val bundle1 = Bundle()
            val bundle2 = Bundle()
            val bundle3 = Bundle()
            val bundle4 = Bundle()
            bundle1.putParcelable("data",remoteEditEntity.get(0))
            bundle2.putParcelable("data",remoteEditEntity.get(0))
            bundle3.putParcelable("data",remoteEditEntity.get(0))
            bundle4.putParcelable("data",remoteEditEntity.get(0))

            bundle1.putString("keyValue",remoteEditEntity.get(0).key1Value)
            bundle2.putString("keyValue",remoteEditEntity.get(0).key2Value)
            bundle3.putString("keyValue",remoteEditEntity.get(0).key3Value)
            bundle4.putString("keyValue",remoteEditEntity.get(0).key4Value)

            bundle1.putString("RemoteData",remoteEditEntity.get(0).key1RemoteData)
            bundle2.putString("RemoteData",remoteEditEntity.get(0).key2RemoteData)
            bundle3.putString("RemoteData",remoteEditEntity.get(0).key3RemoteData)
            bundle4.putString("RemoteData",remoteEditEntity.get(0).key4RemoteData)

            mFragment1.arguments = bundle1
            mFragment2.arguments = bundle2
            mFragment3.arguments = bundle3
            mFragment4.arguments = bundle4

            rateType = remoteEditEntity.get(0).rateType
            chipType = remoteEditEntity.get(0).chipType
            rate = remoteEditEntity.get(0).rate
            time = remoteEditEntity.get(0).time
            maikuan = remoteEditEntity.get(0).maikuan

        }
        mFragments.add(mFragment1)
        mFragments.add(mFragment2)
        mFragments.add(mFragment3)
        mFragments.add(mFragment4)
        // Choosing a tab moves the pager to it. setupWithViewPager below also links the two.
        tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                view_pager.currentItem = tab.position
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                view_pager.currentItem = position
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Index order in mFragments is the key order used when building and saving, so positions
        // 0..3 must stay key1..key4.
        mAdapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return mFragments.get(position)
            }

            override fun getCount(): Int {
                return mFragments.size
            }

            // After a recreation the pager shows the restored fragments, so those are the ones read.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                return super.instantiateItem(container, position).also { mFragments[position] = it as ChipEditFragment }
            }

        }
        // A limit of 3 beside the current page keeps all four pages alive, so the click handler
        // can read every page's values at any time.
        view_pager.offscreenPageLimit = 3
        view_pager.adapter = mAdapter
        view_pager.currentItem = 0
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom views have to be
        // set after it or they would be lost.
        tab_layout.setupWithViewPager(view_pager)
        tab_layout.getTabAt(0)?.customView = tabIcon(getString(R.string.key1),R.drawable.lock)
        tab_layout.getTabAt(1)?.customView = tabIcon(getString(R.string.key2),R.drawable.unlock)
        tab_layout.getTabAt(2)?.customView = tabIcon(getString(R.string.key3), R.drawable.weiche)
        tab_layout.getTabAt(3)?.customView = tabIcon(getString(R.string.key4),R.drawable.xunche)
    }

    private fun tabIcon(s: String,img:Int): View? {
        // Inflated with no parent because TabLayout attaches it when it is set as a tab's custom
        // view.
        val v = LayoutInflater.from(this).inflate(R.layout.item_tab_view, null)
        v.findViewById<TextView>(R.id.tab_text).setText(s)
        v.findViewById<ImageView>(R.id.tabicon).load(img)
        return v
    }
    /**
     * Each key character is written twice and the first byte of stringToByte's result is kept. For
     * example, '3' becomes "33". The result has one byte per character.
     */
    private fun getKeyByte(keyValue: String): ByteArray {
        val keybyte = ByteArray(keyValue.length)
        for (i in  0 until keyValue.length){
            keybyte[i] = HandleBluetoothDateUtils.stringToByte(""+keyValue[i]+keyValue[i])[0]
        }
        return keybyte
    }
    /**
     * Like getKeyByte, but each character is prefixed with "0". For example, '2' gives "02". Used
     * for PT2240 keys and, through getRemoteDataByte, for remote digits.
     */
    private fun get2240KeyByte(keyValue: String): ByteArray {
        val keybyte = ByteArray(keyValue.length)
        for (i in  0 until keyValue.length){
            keybyte[i] = HandleBluetoothDateUtils.stringToByte("0"+keyValue[i])[0]
        }
        return keybyte
    }
    /**
     * Remote characters map to 0x00 for '0', 0x11 for '1' and 0x01 for anything else. The bytes
     * are split at length / 2, so with 5 digits the low half holds 2 and the high half 3. The
     * reversed key, reversed low half and reversed high half are joined and run through the
     * hex-string helpers into the packed result. The caller reads indices 0 to 2.
     */
    private fun getPT2262(keyValue: String, remoteValue: String):ByteArray {
        val keybyte = HandleBluetoothDateUtils.reverseBytes(getKeyByte(keyValue))
        var remoteDataByte = ByteArray(remoteValue.length)
        for (i in 0 until remoteValue.length){
            if (remoteValue[i] == '0'){
                remoteDataByte[i] = 0x00
            }else if (remoteValue[i] == '1'){
                remoteDataByte[i] = 0x11
            }else{
                remoteDataByte[i] = 0x01
            }
        }
        var remoteL = HandleBluetoothDateUtils.reverseBytes(remoteDataByte.copyOfRange(0,remoteValue.length/2))
        var remoteH = HandleBluetoothDateUtils.reverseBytes(remoteDataByte.copyOfRange(remoteValue.length/2,remoteValue.length))
        return HandleBluetoothDateUtils.stringToByte(HandleBluetoothDateUtils.trans2StrToHex(HandleBluetoothDateUtils.getHexStrings(HandleBluetoothDateUtils.concat(HandleBluetoothDateUtils.concat(keybyte,remoteL),remoteH))))
    }
    /**
     * Characters other than '0'..'3' add no bits. For example, remote "13" gives "0111", which
     * reverses to "1110". The reversed key string is placed before these bits before hex packing.
     */
    private fun getSHARPRemoteDataByte(keyValue: String, remoteValue: String):ByteArray {
        // each remote digit 0..3 becomes two bits
        var s = ""
        for (i in 0 until remoteValue.length){
            if (remoteValue[i] == '0'){
                s+="00"
            }else if (remoteValue[i] == '1'){
                s+="01"
            }else if (remoteValue[i] == '2'){
                s+="10"
            }else if (remoteValue[i] == '3'){
                s+="11"
            }
        }
        var t = HandleBluetoothDateUtils.reverseString(s)
        return HandleBluetoothDateUtils.stringToByte(HandleBluetoothDateUtils.trans2StrToHex(HandleBluetoothDateUtils.reverseString(keyValue)+t))
    }

    private fun getRemoteDataByte(remoteValue: String): ByteArray {
        var remoteDataByte = ByteArray(remoteValue.length)
        for (i in 0 until remoteValue.length){
            remoteDataByte[i] = HandleBluetoothDateUtils.stringToByte("0"+remoteValue[i])[0]
        }
        return remoteDataByte
    }

    /**
     * Saves with the fixed id "1" through insertOrReplace, so at most one edit row exists and each
     * close overwrites it, including after a send.
     */
    override fun onDestroy() {
        super.onDestroy()
        var remoteEditEntity = RemoteEditEntity()
        remoteEditEntity.setId("1")
        remoteEditEntity.setChipType(chipType)
        remoteEditEntity.setRate(rate)
        remoteEditEntity.setRateType(rateType)
        remoteEditEntity.setTime(time)
        remoteEditEntity.setMaikuan(maikuan)
        remoteEditEntity.setKey1Value(mFragments.get(0).getKeyValue())
        remoteEditEntity.setKey2Value(mFragments.get(1).getKeyValue())
        remoteEditEntity.setKey3Value(mFragments.get(2).getKeyValue())
        remoteEditEntity.setKey4Value(mFragments.get(3).getKeyValue())
        remoteEditEntity.setKey1RemoteData(mFragments.get(0).getRemoteValue())
        remoteEditEntity.setKey2RemoteData(mFragments.get(1).getRemoteValue())
        remoteEditEntity.setKey3RemoteData(mFragments.get(2).getRemoteValue())
        remoteEditEntity.setKey4RemoteData(mFragments.get(3).getRemoteValue())
        MyApplication.App().mDaoSession.remoteEditEntityDao.insertOrReplace(remoteEditEntity)
    }

    // Header: modulation, carrier frequency in Hz, pulse width and two fixed bytes
    private fun handHeader(chip: ByteArray) {
        // Byte 0 is 0x00 only for "ASK"; every other modulation name gives 0x01.
        if (rateType == "ASK"){
            chip[0] = 0x00
        }else{
            chip[0] = 0x01
        }
        chip[7] = 120
        chip[8] = 54
        // The pulse width is multiplied by 4 before encoding: "400" gives 1600. The first two
        // bytes of the helper's result go to indices 5 and 6.
        var intmaikuan = HandleBluetoothDateUtils.get2HexbyInt(maikuan.toInt()*4)
        chip[5] = intmaikuan[0]
        chip[6] = intmaikuan[1]

        // "315.00" becomes 315000000 Hz, and the first four helper bytes fill indices 1..4. The
        // double-to-long step truncates any fraction below 1 Hz.
        var tiaozhi = HandleBluetoothDateUtils.get4HexbyLong((rate.toDouble()*1000000).toLong())
        chip[1] = tiaozhi[0]
        chip[2] = tiaozhi[1]
        chip[3] = tiaozhi[2]
        chip[4] = tiaozhi[3]
    }
}
