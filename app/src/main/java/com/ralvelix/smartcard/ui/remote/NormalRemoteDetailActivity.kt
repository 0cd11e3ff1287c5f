package com.ralvelix.smartcard.ui.remote

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication.Companion.App
import com.ralvelix.smartcard.data.ReturnData
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.blue.BlueMangerActivity
import com.ralvelix.smartcard.ui.chip.activity.ChipDataEditActivity
import com.ralvelix.smartcard.ui.main.activity.AfterSaleActivity
import com.ralvelix.smartcard.ui.remote.entity.FileEntity
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity
import com.ralvelix.smartcard.ui.remote.entity.RemoteFileEntity
import com.ralvelix.smartcard.ui.remote.entity.ResultEntity
import com.ralvelix.smartcard.ui.remote.entity.TestEntity
import com.ralvelix.smartcard.ui.system.WebActivity
import com.ralvelix.smartcard.view.GsonUtils
import com.ralvelix.smartcard.view.keyboard.KeyboardEditText
import com.dalralio.common.utils.*


import kotlinx.android.synthetic.main.activity_remote_control_detail.*

class NormalRemoteDetailActivity : BaseActivity() {
    lateinit var remoteControlEntity: RemoteControlEntity
    private var resultEntity: List<RemoteFileEntity> = ArrayList()
    var position = 1
    var isFinishEeprom = false
    var isFinishMoniData = false
    var videoList = ArrayList<FileEntity>()

    private fun initDate(carName: String) {
        car_type.text = carName
        name.text = remoteControlEntity.getdName()
        tv_des.setText(
            if (remoteControlEntity.getdDes() == "") getString(R.string.no_something) else remoteControlEntity.getdDes()
        )
        tv_model.text =
            if (remoteControlEntity.getdMode() == "") getString(R.string.no_something) else remoteControlEntity.getdMode()
        tv_ziji_type.text =
            if (remoteControlEntity.getdMachineType() == "") getString(R.string.have_not_machine) else remoteControlEntity.getdMachineType()
        // The rate is shown with a fixed suffix. For example, 433 becomes "433 MHZ".
        tv_pinlv.text = "${remoteControlEntity.getdRate()} MHZ"
        tv_chip.text =
            if (remoteControlEntity.getdChip() == "") getString(R.string.no_chip_type) else remoteControlEntity.getdChip()
        tvRemake.text =
            if (remoteControlEntity.remark == "") getString(R.string.no_something) else remoteControlEntity.remark
        fab.setOnClickListener { startUI(this, AfterSaleActivity::class.java) }
        try {
            // A non-numeric update time leaves tv_time unchanged, and the exception is only
            // printed.
            tv_time.text = TimeUtil.getStringByFormat(remoteControlEntity.getdUpdateTime().toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        load(img_control, remoteControlEntity.getdImgurl(), R.drawable.rc_image_error)
        tv_year.text =
            if (remoteControlEntity.getdYear() == "") getString(R.string.no_something) else remoteControlEntity.getdYear()
        if (remoteControlEntity.fccid != "") {
            tv_fccid.text = remoteControlEntity.fccid
        } else {
            tv_fccid.text = getString(R.string.no_something)
        }
        if (remoteControlEntity.userFeedback == 1) {
            llFeedAdvise.visibility = View.VISIBLE
            tvTipFeed.visibility = View.VISIBLE
        } else {
            llFeedAdvise.visibility = View.VISIBLE
            tvTipFeed.visibility = View.VISIBLE
            tvFeedTip.text = getString(R.string.feed_tip)
        }
        llFeedAdvise.setOnClickListener {
            val intent = Intent(this@NormalRemoteDetailActivity, NormalFeedAdviseListActivity::class.java)
            intent.putExtra("carBrandName", car_type.text.toString())
            intent.putExtra("userFeedback", remoteControlEntity.userFeedback)
            intent.putExtra("remoteControlEntity", remoteControlEntity)
            intent.putExtra("type", 1)
            startActivity(intent)
        }
        creat_control.setOnClickListener { selectKey() }
        // The calc string is shared with other screens through currenKeyCalcStrs and is cleared
        // again in onDestroy.
        currenKeyCalcStrs = remoteControlEntity.calcStrs
        // The button is hidden, but its listener stays ready. Without a connection it opens the
        // Bluetooth screen instead of loading.
        this.chip_edit.visibility = View.GONE
        chip_edit.setOnClickListener {
            if (BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
                this.loadEditFile()
            } else {
                startActivity(Intent(this@NormalRemoteDetailActivity, BlueMangerActivity::class.java))
            }
        }
        if (remoteControlEntity.videoUrl == "") {
            tv_video.visibility = View.GONE
        } else {
            // The "title|||url" form splits into link text and address. videoUrl is overwritten
            // with the address, so tv_video opens only that part. For example, "Guide|||clip.mp4"
            // shows "Guide" and opens "clip.mp4".
            if (remoteControlEntity.videoUrl.contains("|||")) {
                tv_video.text = remoteControlEntity.videoUrl.split("|||")[0]
                remoteControlEntity.videoUrl = remoteControlEntity.videoUrl.split("|||")[1]
                tv_video.visibility = View.VISIBLE
            } else if (remoteControlEntity.videoUrl.startsWith("[")) {
                videoList = GsonUtils.fromList(
                    remoteControlEntity.videoUrl,
                    FileEntity::class.java
                ) as ArrayList<FileEntity>
                recyclerViewVideo.visibility = View.VISIBLE
                tv_video.visibility = View.GONE
            } else {
                tv_video.visibility = View.VISIBLE
            }
        }
        tv_video.setOnClickListener {
            WebActivity.startAction(
                this@NormalRemoteDetailActivity,
                remoteControlEntity.videoUrl, true
            )
        }
        getRcLastfeedback()
        initList()
    }

    private fun initList() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerViewVideo.layoutManager = layoutManager
        recyclerViewVideo.adapter = VideoAdapter()
    }

    private fun getRcLastfeedback() {
        // Only the remark of the first returned feedback is shown. contentData must not be null
        // here.
        runRxLambda(App().service.getRcNorLastfeedback(remoteControlEntity.id),
            { t: ReturnData<List<TestEntity>> ->
                if (t.contentData!!.size > 0) {
                    tvFeedOne.visibility = View.VISIBLE
                    tvFeedOne.text = t.contentData!![0].remark
                }

            }, { })
    }

    inner class VideoAdapter : RecyclerView.Adapter<VideoAdapter.TextViewHolder>() {
        /**
         * 自定义的ViewHolder，持有每个Item的的所有界面元素
         */
        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tv_title: AppCompatTextView

            init {
                tv_title = itemView.findViewById(R.id.tv_title)
            }
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): TextViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_text_url, viewGroup, false)
            return TextViewHolder(view)
        }

        override fun onBindViewHolder(
            viewHolder: TextViewHolder,
            position: Int
        ) {
            // The listener captures the position at bind time to pick the url.
            viewHolder.tv_title.setOnClickListener {
                WebActivity.startAction(
                    this@NormalRemoteDetailActivity,
                    videoList[position].url, true
                )
            }
            // LANG defaults to "zh". Chinese settings try title first and then videoTitle. Other
            // languages use only videoTitleEn. Both fall back to click_to_look_video.
            if(getData(this@NormalRemoteDetailActivity, LANG, "zh").contains("zh")){
                if (videoList[position].title != ""){
                    viewHolder.tv_title.text = videoList[position].title
                }else if (videoList[position].videoTitle != ""){
                    viewHolder.tv_title.text = videoList[position].videoTitle
                }else{
                    viewHolder.tv_title.text =getString( R.string.click_to_look_video)
                }
            }else{
                if (videoList[position].videoTitleEn != ""){
                    viewHolder.tv_title.text = videoList[position].videoTitleEn
                }else{
                    viewHolder.tv_title.text =getString( R.string.click_to_look_video)
                }
            }
        }

        override fun getItemCount(): Int {
            return videoList.size
        }

    }
    private fun initGirdList(recyclerView: RecyclerView) {
        val gridLayoutManager = LinearLayoutManager(this)
        gridLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = gridLayoutManager
        val list: List<String>
        // desImgs is a comma-separated list. "a.jpg,b.jpg" gives two images, and null or "" gives
        // an empty list.
        if (remoteControlEntity.desImgs != null) {
            if (remoteControlEntity.desImgs != "") {
                list = remoteControlEntity.desImgs.split(",")
                iRecyclerView.adapter = GirdAdapter(list)
                return
            }
        }
        list = ArrayList()
        iRecyclerView.adapter = GirdAdapter(list)
    }


    inner class GirdAdapter(private val listImage: List<String>) :
        RecyclerView.Adapter<GirdAdapter.TextViewHolder>() {

        /**
         * 自定义的ViewHolder，持有每个Item的的所有界面元素
         */
        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var root: RelativeLayout
            var image: AppCompatImageView

            init {
                root = itemView.findViewById(R.id.root)
                image = itemView.findViewById(R.id.img_photo)
            }

        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): TextViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_grid, viewGroup, false)
            return TextViewHolder(view)
        }

        override fun onBindViewHolder(
            viewHolder: TextViewHolder,
            position: Int
        ) {
            viewHolder.root.setOnClickListener { }
            // Images that fail to load show rc_image_error.
            load(viewHolder.image, listImage[position], R.drawable.rc_image_error)
        }

        override fun getItemCount(): Int {
            return listImage.size
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared chip buffers, the BYD data, the ids and the calc string are reset to empty.
        // This keeps a later screen from reusing this one's chip data.
        chipDatas = ByteArray(0)
        chipEepromParamDatas = ByteArray(0)
        chipMoniParamDatas = ByteArray(0)
        bydChipDatas = ""
        ids = ByteArray(0)
        currenKeyCalcStrs = ""
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_remote_control_detail
    }

    override fun initView() {
        // The screen stays on so that a download and write in progress is not interrupted by
        // sleep.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The entity must be read before initGirdList and initDate, since both use it.
        remoteControlEntity = intent.getParcelableExtra("remoteControlEntity")
        initGirdList(iRecyclerView)
        title = remoteControlEntity.dName
        val carName = intent.getStringExtra("carName")
        initDate(carName)
        initEvent()
        // Pull to refresh only stops the spinner and reloads nothing.
        baseRefreshLayout.isRefreshing = false
        baseRefreshLayout.setOnRefreshListener { refresh() }
        // Only users whose ISADMIN value is "1" see the similar-name list and the options menu.
        if (getData(this, ISADMIN) == "1") {
            loadLikeName()
        }

    }

    private fun loadLikeName() {
        var uid = ""
        if (remoteControlEntity.getFileUuid() != null) {
            uid = remoteControlEntity.getFileUuid()
        }
        runRxLambda(App().service.getNorBlueRemoteFileEqualsList(uid),
            { t: ReturnData<Array<RemoteControlEntity>> ->
                tip_like_name.visibility = View.VISIBLE
                line_like_name.visibility = View.VISIBLE
                tv_like_name.visibility = View.VISIBLE
                // Entries are appended to tv_like_name's current text as a numbered list. For
                // example, two entries give "1.A\n2.B\n".
                if (t.contentData != null && t.contentData!!.size > 0) {
                    val length = t.contentData!!.size

                    var i = 0
                    if (i <= length - 1) {
                        do {
                            tv_like_name.text = "${tv_like_name.text}${i + 1}." + t.contentData!!.get(
                                i
                            ).dName + "\n"
                            i++
                        } while (i != length)
                    }

                } else {
                    tv_like_name.text = getString(R.string.nothing)
                }
            }, { })
    }

    private fun selectKey() {
        if (!BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
            startUI(this, BlueMangerActivity::class.java)
            return
        }
        // Byte 52 of devInfo must be 0xFF or 0, or the key is rejected with nosuportA. devInfo
        // must hold at least 53 bytes.
        if (devInfo[52] != 0xff.toByte() && devInfo[52] != 0.toByte()) {
            showTipDialog(getString(R.string.nosuportA))
            return
        }
        // The key style must contain "D" before any file is requested.
        if (!keyStyle.contains("D")) {
            toast(this, getString(R.string.s36))
            return
        }
        // dType 9 is only allowed on key page numbers "23" and "28".
        if (remoteControlEntity.dType == 9 && (keyPageNumber != "23" && keyPageNumber != "28")) {
            toast(this, getString(R.string.ss11))
            return
        }


        // With key style "D0" on page "23", dType 2 and dType 7 are both refused with the same
        // message.
        if (keyStyle == "D0" && keyPageNumber == "23") {
            if (remoteControlEntity.dType == 2) {
                toast(this, getString(R.string.s37))
                return
            } else if (remoteControlEntity.dType == 7) {
                toast(this, getString(R.string.s37))
                return
            }
        }
        // This one remote id needs the pairing code entered before its file is loaded. Every other
        // id loads straight away.
        if (remoteControlEntity.id == "5092") {
            showInputPwd()
        } else loadFile(0)
    }

    private fun showInputPwd() {
        val view: View = LayoutInflater.from(this).inflate(R.layout.layout_input4d, null)
        val inputServer = view.findViewById<KeyboardEditText>(R.id.input)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("请输入8个字节配对码")
        builder.setView(view)
        builder.setCancelable(false)
        // Quitting the code prompt also closes this screen, so the load never starts.
        builder.setNegativeButton(getString(R.string.quit)) { dialog, which ->
            dialog.dismiss()
            finish()
        }
        builder.setPositiveButton(getString(R.string.comfirm)) { di, i ->
            if (inputServer.text.toString().length == 16) {
                data4dByte = inputServer.text.toString()
                di.dismiss()
                loadFile(0)
            } else {
                toast(this, "请输入8个字节匹配码")
            }
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // The prompt cannot be dismissed by back or outside touch, so one of its two buttons must
        // be chosen.
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun loadFile(position: Int) {
        // The 1-based index is sent as keyIndex and is later reported again by uploadLog.
        positionKey = position + 1
        showProcess(getString(R.string.loading))
        contextCurrenFileId = remoteControlEntity.id.toLong()
        val map = HashMap<String, String>()
        map["remoteId"] = remoteControlEntity.id
        // setKeyType must not return null here. uploadLog also parses the same value as an Int.
        map["keyStyle"] = setKeyType(this)!!
        map["keyIndex"] = positionKey.toString()
        map["lat"] = getLat(this).toString()
        map["lot"] = getLot(this).toString()
        map["devInfo"] = HandleBluetoothDateUtils.getHexStrings(devInfo)
        // Colons are stripped before encryption. For example, "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF". This requires a connected bleDevice.
        map["macId"] = AesUtils.encrypt(
            BleManager.getInstance().bleDevice.mac.replace(":", "")
        )
        map["stmId"] = AesUtils.encrypt(HandleBluetoothDateUtils.devid)
        map["devShape"] = keyPageNumber
        map["voltage"] = voltage
        runRxLambda(
            App().service.getRcNorBlueFileByIdWithLoc(map),
            { t: ReturnData<Array<RemoteFileEntity>> ->
                when {
                    // Only error_code 6513 goes on to read the file list. 930 gets its own
                    // location message, and every other code shows the code after
                    // get_process_fail.
                    t.error_code == 6513 -> {
                        if (t.contentData != null && t.contentData!!.size != 0) {
                            // Files are ordered by their numeric sort field, and a null sort
                            // counts as "0". For example, sorts "2", null and "1" come out as
                            // null, "1", "2".
                            resultEntity = t.contentData!!.toList().sortedBy {
                                Integer.parseInt(
                                    if (it.sort != null) it.sort else "0"
                                )
                            }
                            // positionKey is 1-based, so this picks the requested file. selectKey
                            // always passes 0, which makes this the first file after sorting. The
                            // list must hold at least positionKey entries.
                            val file = resultEntity[positionKey - 1]


                            val calctype = remoteControlEntity.calcStrs
                            // A null calcStrs skips the key page number check and downloads the
                            // file directly.
                            if (calctype == null) {
                                if (file.dFileUrl != "") {
                                    contextCurrenFileId = remoteControlEntity.id.toLong()
                                    this.startDownFile(file.dFileUrl, file.md5, map)
                                    return@runRxLambda
                                } else {
                                    hideProcess()
                                    toast(this, getString(R.string.this_process_no_file))
                                    return@runRxLambda
                                }
                            }
                            // Only the first "|"-separated field is compared. A value like "4D|x"
                            // or "8A|x" limits the download to the page numbers listed below, and
                            // any other page number shows no_match_tip.
                            val split = calctype.split("|")
                            if (split[0] == "4D" || split[0] == "8A") {
                                if (keyPageNumber == "0A" || keyPageNumber == "08" || keyPageNumber == "04"
                                    || keyPageNumber == "0B" || keyPageNumber == "0C" || keyPageNumber == "0E"
                                    || keyPageNumber == "12" || keyPageNumber == "13" || keyPageNumber == "10"
                                    || keyPageNumber == "14"
                                ) {

                                    if (file.dFileUrl != "") {
                                        contextCurrenFileId = remoteControlEntity.id.toLong()
                                        this.startDownFile(file.dFileUrl, file.md5, map)
                                        return@runRxLambda
                                    } else {
                                        hideProcess()
                                        toast(this, getString(R.string.this_process_no_file))
                                        return@runRxLambda
                                    }
                                } else {
                                    hideProcess()
                                    toast(this, getString(R.string.no_match_tip))
                                }
                            } else {
                                if (file.dFileUrl != "") {
                                    contextCurrenFileId = remoteControlEntity.id.toLong()
                                    this.startDownFile(file.dFileUrl, file.md5, map)
                                    return@runRxLambda
                                } else {
                                    hideProcess()
                                    toast(this, getString(R.string.this_process_no_file))
                                    return@runRxLambda
                                }
                            }
                        } else {
                            hideProcess()
                            toast(this, getString(R.string.no_file))
                        }
                    }
                    t.error_code == 930 -> {
                        hideProcess()
                        toast(this, getString(R.string.loaction_error) + t.error_code)
                    }
                    else -> {
                        hideProcess()
                        toast(this, getString(R.string.get_process_fail) + t.error_code)
                    }
                }
            }, { throwable: Throwable ->
                hideProcess()
                toast(this, throwable.toString())
            })
    }

    private fun loadEditFile() {
        positionKey = 1
        showProcess(getString(R.string.loading))
        contextCurrenFileId = remoteControlEntity.id.toLong()
        val map = HashMap<String, String>()
        map["remoteId"] = remoteControlEntity.id
        map["keyStyle"] = setKeyType(this)!!
        map["keyIndex"] = positionKey.toString()
        map["lat"] = getLat(this).toString()
        map["lot"] = getLot(this).toString()
        map["devInfo"] = HandleBluetoothDateUtils.getHexStrings(devInfo)
        map["macId"] = AesUtils.encrypt(
            BleManager.getInstance().bleDevice.mac.replace(":", "")
        )
        map["stmId"] = AesUtils.encrypt(HandleBluetoothDateUtils.devid)
        map["devShape"] = keyPageNumber
        map["voltage"] = voltage
        runRxLambda(
            App().service.getRcNorBlueFileByIdWithLoc(map),
            { t: ReturnData<Array<RemoteFileEntity>> ->
                when {
                    t.error_code == 6513 -> {
                        // The edit path always uses the first file after sorting. The progress
                        // dialog is hidden before ChipDataEditActivity starts.
                        if (t.contentData != null && t.contentData!!.size != 0) {

                            hideProcess()

                            resultEntity = t.contentData!!.toList().sortedBy {
                                Integer.parseInt(
                                    if (it.sort != null) it.sort else "0"
                                )
                            }
                            val intent = Intent(this, ChipDataEditActivity::class.java)
                            intent.putExtra("type", chipType)
                            intent.putExtra("url", resultEntity[0].dFileUrl)
                            // chipDatas is passed only when it is non-empty.
                            if (chipDatas.size != 0) {
                                intent.putExtra("datas", chipDatas)
                            }
                            startActivity(intent)
                        } else {
                            hideProcess()
                            toast(this, getString(R.string.no_file))
                        }
                    }
                    t.error_code == 930 -> {
                        hideProcess()
                        toast(this, getString(R.string.loaction_error) + t.error_code)
                    }
                    else -> {
                        hideProcess()
                        toast(this, getString(R.string.get_process_fail) + t.error_code)
                    }
                }
            }, { throwable: Throwable ->
                hideProcess()
                toast(this, throwable.toString())
            })
    }


    private fun initEvent() {

        // A finished download logs state 2 and closes this screen.
        mRxManager?.on<Boolean>("DOWNLOAD_SUCCESS") {
            hideProcess()

            uploadLog(2)
            finish()
        }


        mRxManager?.on<BleDevice>("BLUE_DISCONNECT") { bleDevice: BleDevice ->
            handBlueDisconnect(
                bleDevice
            )
        }
        mRxManager?.on<String>("BLUE_FAIL_CONNECT") {
            toast(
                this@NormalRemoteDetailActivity,
                getString(R.string.connect_fail)
            )
        }
        mRxManager?.on<String>("CHANGE_KEY_SUCCESS") { }
        // A CRC error logs state 0 and shows the received text after down_fail.
        mRxManager?.on<String>("CRC_ERROR") {
            hideProcess()
            uploadLog(0)
            showTipDialog(getString(R.string.error), getString(R.string.down_fail) + it)

        }
        mRxManager?.on<BleDevice>("BLUE_DISCONNECT") { bleDevice: BleDevice -> hideProcess() }
        mRxManager?.on<String>("download_error") {
            hideProcess()
            showTipDialog(getString(R.string.error), it)
        }

        // The progress is appended as a Double, for example 45.0 becomes "45.0%". progressDialog
        // must already exist.
        mRxManager?.on<Double>("DOWNLOAD_PROCESS") { process: Double ->
            progressDialog!!.setMessage(getString(R.string.write_file) + process + "%")
        }
        mRxManager.on<Any>("EDIT_CHIP_DATA") { }
    }

    private fun uploadLog(states: Int) {
        val entity = ResultEntity()
        entity.setBlue832Id(HandleBluetoothDateUtils.devid)
        entity.setRemoteId(remoteControlEntity.id)
        // The key style string must be numeric, for example "12" becomes 12, or toInt throws.
        entity.setKeyStyle(setKeyType(this)!!.toInt())
        entity.setLat(getLat(this).toString())
        entity.setLog(getLot(this).toString())
        entity.setDevInfo(HandleBluetoothDateUtils.getHexStrings(devInfo))
        entity.setDevShape(keyPageNumber)
        entity.setKeyIndex(positionKey)
        // The state is 2 after DOWNLOAD_SUCCESS and 0 after CRC_ERROR. The server response is
        // ignored either way.
        entity.setStates(states)

        entity.setMacId(
            AesUtils.encrypt(
                BleManager.getInstance().bleDevice.mac.replace(":", "")
            )
        )
        entity.setStmId(AesUtils.encrypt(HandleBluetoothDateUtils.devid))
        entity.setVoltage(voltage)
        runRxLambda(
            App().service.rcNormalBleBlueStatistics(entity),
            { }, { }
        )


    }


    private fun startDownFile(dFileUrl: String, md5: String, map: HashMap<String, String>) {
        // The download needs a live Bluetooth connection. Without one the Bluetooth screen opens
        // instead.
        if (BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
            // For devType 1, only key style "A1" may receive the file.
            if (remoteControlEntity.devType == 1 && keyStyle != "A1") {
                hideProcess()
                toast(this, getString(R.string.baoma_tip))
                return
            }
            // Both finish flags are reset before each download so that they only reflect the
            // current write.
            isFinishMoniData = false
            isFinishEeprom = false
            downFile(dFileUrl, md5, map)
        } else startUI(this, BlueMangerActivity::class.java)
    }


    private fun handBlueDisconnect(bleDevice: BleDevice) {
        //ble断开了
        hideProcess()
    }

    private fun refresh() {
        baseRefreshLayout.isRefreshing = false
    }


    // Cancelling the progress dialog asks for confirmation. The second callback shows the progress
    // dialog again.
    override fun progressDialogCancle() {
        buildDialog(getString(R.string.are_you_quit),
            { },
            {
                progressDialog!!.show()
            }).setCanceledOnTouchOutside(false).build().show()
    }


    fun downFile(url: String, md5: String, map: HashMap<String, String>) {
        showProcess(getString(R.string.ready_file))
        //1.下载文件
        // The file is saved under remotePath. The listener receives md5, url and map for checking
        // and reporting.
        DownloadUtil.getInstance()
            .download(
                url, SystemConstants.remotePath,
                DownFileListener(this@NormalRemoteDetailActivity, md5, url, map)
            )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (getData(this, ISADMIN) == "1") {
            this.menuInflater.inflate(R.menu.remote_detail, menu);
        }
        // true is returned even when no menu is inflated for non-admins.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.set1 -> {
                val intent = Intent(this, NormalFeedAdviseListActivity::class.java)
                intent.putExtra("carBrandName", car_type.text.toString())
                intent.putExtra("remoteControlEntity", remoteControlEntity)
                intent.putExtra("userFeedback", remoteControlEntity.userFeedback)
                intent.putExtra("type", 2)
                startActivity(intent)
            }
        }
        return true
    }

}
