/*
 * Shows the details of one remote-control record received through the intent, and lets the user
 * fetch its firmware file and write it to a key over a BLE connection. initView reads the record,
 * then initGirdList, initDate and initEvent fill the views, build the image and video lists and
 * subscribe to bus events, so remoteControlEntity must be set before any of them run. Writing
 * starts at selectKey, which checks the connection and device state, then loadFile asks the
 * service for the file list, picks one entry and passes it through startDownFile to downFile.
 * Shared values such as positionKey, devInfo, keyPageNumber and voltage feed both the request map
 * and the statistics upload, and onDestroy clears the shared chip buffers.
 */
package com.ralvelix.smartcard.ui.remote

import android.content.Intent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.blue.BlueMangerActivity
import com.ralvelix.smartcard.ui.chip.activity.ChipDataEditActivity
import com.ralvelix.smartcard.ui.main.activity.AfterSaleActivity
import com.ralvelix.smartcard.ui.remote.entity.FileEntity
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity
import com.ralvelix.smartcard.ui.remote.entity.RemoteFileEntity
import com.ralvelix.smartcard.ui.remote.entity.ResultEntity
import com.ralvelix.smartcard.ui.system.WebActivity
import com.ralvelix.smartcard.view.ExpandableTextView
import com.ralvelix.smartcard.view.GsonUtils
import com.ralvelix.smartcard.view.MyFloatActionButton
import com.ralvelix.smartcard.view.RefreshLayout
import com.dalralio.common.utils.*

class OtherRemoteDetailActivity : BaseActivity() {
    var position = 1
    // Replaced, not appended to, in initDate only when videoUrl is a JSON array; VideoAdapter
    // reads it by index, and initList runs after that assignment.
    var videoList = ArrayList<FileEntity>()


    // Assigned in initView from the "remoteControlEntity" parcelable extra; reading it earlier
    // throws UninitializedPropertyAccessException.
    lateinit var remoteControlEntity: RemoteControlEntity
    // Copies the record into the views, showing a placeholder string wherever a text field is
    // empty, and wires the buttons; it also rewrites remoteControlEntity.videoUrl when the value
    // carries a label.
    private fun initDate(carName: String) {
        findViewById<TextView>(R.id.car_type).text = carName
        findViewById<TextView>(R.id.name).text = remoteControlEntity.getdName()
        findViewById<ExpandableTextView>(R.id.tv_des).text =
            if (remoteControlEntity.getdDes() == "") getString(R.string.no_something) else remoteControlEntity.getdDes()
        findViewById<TextView>(R.id.tv_model).text =
            if (remoteControlEntity.getdMode() == "") getString(R.string.no_something) else remoteControlEntity.getdMode()
        findViewById<TextView>(R.id.tv_ziji_type).text =
            if (remoteControlEntity.getdMachineType() == "") getString(R.string.have_not_machine) else remoteControlEntity.getdMachineType()
        // The rate value is shown with " MHZ" appended, with no empty-value placeholder, unlike
        // the text fields.
        findViewById<TextView>(R.id.tv_pinlv).text = remoteControlEntity.getdRate().toString() + " MHZ"
        findViewById<TextView>(R.id.tv_chip).text =
            if (remoteControlEntity.getdChip() == "") getString(R.string.no_chip_type) else remoteControlEntity.getdChip()
        findViewById<TextView>(R.id.tvRemake).text =
            if (remoteControlEntity.remark == "") getString(R.string.no_something) else remoteControlEntity.remark

        findViewById<MyFloatActionButton>(R.id.fab).setOnClickListener {
            startUI(this@OtherRemoteDetailActivity, AfterSaleActivity::class.java)
        }

        // toLong throws NumberFormatException for a non-numeric update time; the catch keeps the
        // screen building and leaves tv_time with its layout text.
        try {
            findViewById<TextView>(R.id.tv_time).text =
                TimeUtil.getStringByFormat(remoteControlEntity.getdUpdateTime().toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        load(
            findViewById(R.id.img_control),
            remoteControlEntity.getdImgurl(),
            R.drawable.rc_image_error
        )
        findViewById<TextView>(R.id.tv_year).text =
            if (remoteControlEntity.getdYear() == "") getString(R.string.no_something) else remoteControlEntity.getdYear()
        if (remoteControlEntity.fccid != "") findViewById<TextView>(R.id.tv_fccid).text =
            remoteControlEntity.fccid
        else
            findViewById<TextView>(R.id.tv_fccid).text = getString(R.string.no_something)



        // Both branches show the feedback entry and tip; only a userFeedback other than 1 also
        // replaces tvFeedTip with feed_tip.
        if (remoteControlEntity.userFeedback == 1) {
            findViewById<LinearLayout>(R.id.llFeedAdvise).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTipFeed).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llFeedAdvise).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTipFeed).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvFeedTip).text = getString(R.string.feed_tip)
        }


        // Opens the feedback list with type 1; the admin menu item opens the same screen with type
        // 2 and the same other extras.
        findViewById<LinearLayout>(R.id.llFeedAdvise).setOnClickListener {
            val intent =
                Intent(
                    this@OtherRemoteDetailActivity,
                    OtherFeedAdviseListActivity::class.java
                )
            intent.putExtra("carBrandName", findViewById<TextView>(R.id.car_type).text.toString())
            intent.putExtra("userFeedback", remoteControlEntity.userFeedback)
            intent.putExtra("remoteControlEntity", remoteControlEntity)
            intent.putExtra("type", 1)
            startActivity(intent)

        }

        findViewById<Button>(R.id.creat_control).setOnClickListener {
            selectKey()
        }
        // Publishes this record's calcStrs to shared state; onDestroy resets it to an empty
        // string.
        setCurrenKeyCalcStrs(remoteControlEntity.calcStrs)

        // The edit view starts hidden; when shown and clicked, it runs loadEditFile if the BLE
        // device is connected, otherwise it opens BlueMangerActivity to connect first.
        findViewById<TextView>(R.id.chip_edit).visibility = View.GONE
        findViewById<TextView>(R.id.chip_edit).setOnClickListener {
            if (BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
                loadEditFile()
            } else {
                val intent = Intent(this@OtherRemoteDetailActivity, BlueMangerActivity::class.java)
                startActivity(intent)
            }

        }

        // videoUrl takes one of three forms: empty hides the link; "label|||url" shows the label
        // and keeps only the url; a value starting with "[" is a JSON list for recyclerViewVideo;
        // any other string shows tv_video and is itself the URL.
        if (remoteControlEntity.videoUrl == "") {
            findViewById<TextView>(R.id.tv_video).visibility = View.GONE
        } else {
            if (remoteControlEntity.videoUrl.contains("|||")) {

                // Only the first two "|||" segments are used, so "A|||B|||C" shows "A" and
                // videoUrl becomes "B"; the click handler below then opens "B".
                findViewById<TextView>(R.id.tv_video).text =
                    remoteControlEntity.videoUrl.split("|||")[0]
                remoteControlEntity.videoUrl = remoteControlEntity.videoUrl.split("|||")[1]
                findViewById<TextView>(R.id.tv_video).visibility = View.VISIBLE
            } else {
                if (remoteControlEntity.videoUrl.startsWith("[")) {
                    videoList =
                        (GsonUtils.fromList(
                            remoteControlEntity.videoUrl,
                            FileEntity::class.java
                        )) as ArrayList<FileEntity>
                    findViewById<RecyclerView>(R.id.recyclerViewVideo).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_video).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv_video).visibility =
                        View.VISIBLE
                }

            }
        }

        // Reads videoUrl when clicked, so it opens the rewritten URL in the labelled case.
        findViewById<TextView>(R.id.tv_video).setOnClickListener {
            WebActivity.startAction(
                this@OtherRemoteDetailActivity,
                remoteControlEntity.videoUrl,
                true
            )
        }

        // initList runs last so the adapter it creates reads the videoList assigned above.
        getRcLastfeedback()
        initList()
    }

    private fun initList() {
        val manager = LinearLayoutManager(this)
        manager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerViewVideo).layoutManager = manager
        findViewById<RecyclerView>(R.id.recyclerViewVideo).adapter = VideoAdapter()


    }


    // Lists videoList entries as clickable titles; each row gets a VideoClickListener bound to its
    // position.
    inner class VideoAdapter :
        RecyclerView.Adapter<VideoAdapter.TextViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoAdapter.TextViewHolder {


            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_text_url, parent, false)
            return TextViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: VideoAdapter.TextViewHolder, pos: Int) {

            holder.tv_title.setOnClickListener(
                VideoClickListener(
                    this,
                    pos
                )
            )

            // The stored LANG value, defaulting to "zh", picks the title: Chinese settings try
            // title and then videoTitle, all others use videoTitleEn, and each falls back to
            // click_to_look_video.
            if (getData(this@OtherRemoteDetailActivity, LANG, "zh")!!.contains("zh")) {
                if (videoList[pos].title != "") {
                    holder.tv_title.text = videoList[pos].title
                } else if (videoList[pos].videoTitle != "") {
                    holder.tv_title.text = videoList[pos].videoTitle
                } else {
                    holder.tv_title.text = getString(R.string.click_to_look_video)
                }

            } else {
                if (videoList[pos].videoTitleEn != "") {
                    holder.tv_title.text = videoList[pos].videoTitleEn
                } else {
                    holder.tv_title.text = getString(R.string.click_to_look_video)
                }

            }


        }

        override fun getItemCount(): Int {
            return videoList.size
        }


        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var tv_title: AppCompatTextView =
                itemView.findViewById<AppCompatTextView>(R.id.tv_title)

        }
    }


    // Asks the service for the latest feedback on this record and shows the first entry's remark;
    // an empty list changes nothing, and the error callback is empty.
    private fun getRcLastfeedback() {
        runRxLambda(
            MyApplication.App().service.getRcOtherBleLastfeedback(remoteControlEntity.id),
            {
                if (it.contentData!!.size > 0) {
                    findViewById<TextView>(R.id.tvFeedOne).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvFeedOne).text =
                        it.contentData!![0].remark
                }

            },
            { }
        )
    }


    // Lays the image strip out horizontally and fills it from desImgs, a comma-separated list;
    // null or empty gives an adapter with no items.
    private fun initGirdList(recyclerView: RecyclerView) {
        val manager = LinearLayoutManager(this@OtherRemoteDetailActivity)
        manager.orientation = RecyclerView.HORIZONTAL
        recyclerView.layoutManager = manager

        if (remoteControlEntity.desImgs != null) {
            if (remoteControlEntity.desImgs != "") {
                // For example "a.jpg,b.jpg" gives two cells, while a trailing comma adds an extra
                // empty entry that is still passed to load.
                val list = remoteControlEntity.desImgs!!.split(",")
                // The adapter is set on iRecyclerView found again by id, which is the same view
                // initView passes in as recyclerView.
                findViewById<RecyclerView>(R.id.iRecyclerView).adapter = GirdAdapter(list)

            } else {
                val list: List<String> = ArrayList()
                findViewById<RecyclerView>(R.id.iRecyclerView).adapter = GirdAdapter(list)
            }
        } else {
            val list: List<String> = ArrayList()
            findViewById<RecyclerView>(R.id.iRecyclerView).adapter = GirdAdapter(list)
        }




    }


    // Each cell loads one URL from listImage with rc_image_error as the fallback drawable, and its
    // root gets a GridClickListener bound to the cell position.
    inner class GirdAdapter(var listImage: List<String>) :
        RecyclerView.Adapter<GirdAdapter.TextViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {


            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_grid, parent, false)
            return TextViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {

            holder.root.setOnClickListener(
                GridClickListener(
                    this,
                    position
                )
            )

            load(holder.image, listImage[position], R.drawable.rc_image_error)
        }

        override fun getItemCount(): Int {
            return listImage.size
        }


        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var root: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.root)
            var image: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.img_photo)

        }
    }


    // Resets the shared chip buffers, calc strings and ids to empty, so the next screen that reads
    // them does not see this record's data.
    override fun onDestroy() {
        super.onDestroy()
        setChipDatas(ByteArray(0))
        setChipEepromParamDatas(ByteArray(0))
        setChipMoniParamDatas(ByteArray(0))
        setBydChipDatas("")
        setCurrenKeyCalcStrs("")
        setIds(ByteArray(0))

    }

    // Order matters: the record must be read before initGirdList and initDate use it, and a
    // missing "remoteControlEntity" or "carName" extra throws here through !!.
    override fun initView() {

        // Keeps the screen on while this screen is open, including during firmware downloads and
        // writes.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        remoteControlEntity = intent.getParcelableExtra("remoteControlEntity")!!

        initGirdList(findViewById(R.id.iRecyclerView))
        title = remoteControlEntity.dName
        val carName: String = intent.getStringExtra("carName")!!
        initDate(carName)
        initEvent()

        findViewById<RefreshLayout>(R.id.baseRefreshLayout).isRefreshing = false
        // Pull-to-refresh reloads nothing; refresh only stops the spinner.
        findViewById<RefreshLayout>(R.id.baseRefreshLayout).setOnRefreshListener {
            refresh()
        }
        // Only an admin flag stored as "1" loads the list of records sharing this file.
        if (getData(this, ISADMIN) == "1") {
            loadLikeName()
        }
    }

    private fun loadLikeName() {
        // A null fileUuid becomes an empty string, so the request is still sent.
        val fileUuid = if (remoteControlEntity.fileUuid != null) remoteControlEntity.fileUuid else ""
        runRxLambda(
            MyApplication.App().service.getOtherBleBlueRemoteFileEqualsList(fileUuid!!),
            {
                findViewById<TextView>(R.id.tip_like_name).visibility = View.VISIBLE
                findViewById<View>(R.id.line_like_name).visibility  = View.VISIBLE
                findViewById<TextView>(R.id.tv_like_name).visibility  = View.VISIBLE
                val contentData = it.contentData
                if (contentData != null && contentData.isNotEmpty()) {
                    for (i in contentData.indices){
                        // Appends to whatever the view already holds, giving lines like "1.Name"
                        // and "2.Name" after the layout text.
                        findViewById<TextView>(R.id.tv_like_name).setText(findViewById<TextView>(R.id.tv_like_name).text.toString() + (i+1)  + "." + contentData[i].dName  +"\n")
                    }
                }else{
                    findViewById<TextView>(R.id.tv_like_name).setText(R.string.nothing)
                }
            },
            { }

        )
    }

    // Three checks must pass in order before a write: a connected BLE device, devInfo[52] equal to
    // 0xff or 0x00, and a keyStyle containing "DF"; any failure stops with a screen, dialog or
    // toast.
    private fun selectKey() {
        if (!BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
            startUI(this, BlueMangerActivity::class.java)
            return
        }
        if (devInfo[52] != 0xff.toByte() && devInfo[52] != 0x00.toByte()) {
            showTipDialog(getString(R.string.nosuportA))
            return
        }
        if (!keyStyle.contains("DF")) {
            toast(this, getString(R.string.s41))
            return
        }

        // Index 0 means key 1, since loadFile stores index + 1 in positionKey.
        loadFile(0)
    }


    /**
     * 获取指定下标钥匙的固件文件
     * 根据设置的钥匙下标，网络获取固件
     *
     * @param index
     * 要获取钥匙文件的下标
     */
    private var resultEntity: List<RemoteFileEntity> = ArrayList()
    // Sends the record id, key type, key index, location, device data, encrypted ids, shape and
    // voltage, then chooses one file from the reply; only error_code 6513 counts as success, and
    // 930 gets its own location message.
    private fun loadFile(index: Int) {
        positionKey = index + 1
        showProcess(getString(R.string.loading))
        contextCurrenFileId = remoteControlEntity.id.toLong()
        val map = HashMap<String, String>()
        map["remoteId"] = remoteControlEntity.id
        map["keyStyle"] = setKeyType(this)!!
        map["keyIndex"] = (positionKey).toString()
        map["lat"] = getLat(this).toString()
        map["lot"] = getLot(this).toString()
        map["devInfo"] = HandleBluetoothDateUtils.getHexStrings(devInfo)
        // Colons are stripped before encryption, so a MAC such as 01:02 is sent as the encrypted
        // form of 0102.
        map["macId"] = AesUtils.encrypt(BleManager.getInstance().bleDevice.mac.replace(":", ""))
        map["stmId"] = AesUtils.encrypt(HandleBluetoothDateUtils.devid)
        map["devShape"] = keyPageNumber
        map["voltage"] = voltage
        runRxLambda(
            MyApplication.App().service.getRcOtherBleBlueFileByIdWithLoc(map),
            {
                if (it.error_code!= null && it.error_code == 6513) {
                    if (it.contentData != null && it.contentData!!.isNotEmpty()) {
                        // Sorting by dFileUrl fixes the order used for indexing whatever order the
                        // server returns, e.g. URLs "b" and "a" put "a" at index 0; the list needs
                        // at least positionKey entries.
                        resultEntity = it.contentData!!.sortedBy{  it.dFileUrl}
                        // With no calcStrs the entry for positionKey is used directly; an entry
                        // with an empty URL stops with this_process_no_file.
                        if (remoteControlEntity.calcStrs == null) {
                            val entity = resultEntity[positionKey - 1]
                            if (entity.dFileUrl != "") {
                                contextCurrenFileId = remoteControlEntity.id.toLong()
                                startDownFile(entity.dFileUrl, entity.md5, map)
                            } else {
                                hideProcess()
                                toast(this@OtherRemoteDetailActivity, getString(R.string.this_process_no_file))
                            }
                        } else {
                            val calcStrs = remoteControlEntity.calcStrs
                            // For example "4D|x" splits to calc[0] = "4D", which takes the branch
                            // that also checks keyPageNumber.
                            val calc = calcStrs.split("|").toTypedArray()
                            if (calc[0] == "4D" || calc[0] == "8A") {
                                // Only the listed keyPageNumber values go on; any other value
                                // hides progress, shows no_match_tip and returns from the callback
                                // without downloading.
                                val entity = if (keyPageNumber in listOf("0A","08","04","0B","0C","0E","12","13","10","14")) {
                                    resultEntity[positionKey - 1]
                                } else {
                                    hideProcess()
                                    toast(this@OtherRemoteDetailActivity, getString(R.string.no_match_tip))
                                    return@runRxLambda
                                }
                                if (entity.dFileUrl != "") {
                                    contextCurrenFileId = remoteControlEntity.id.toLong()
                                    startDownFile(entity.dFileUrl, entity.md5, map)

                                } else {
                                    hideProcess()
                                    toast(this@OtherRemoteDetailActivity, getString(R.string.this_process_no_file))
                                }
                            } else {
                                val entity: RemoteFileEntity = resultEntity[positionKey - 1]
                                if (entity.dFileUrl != "") {
                                    contextCurrenFileId = remoteControlEntity.id.toLong()
                                    startDownFile(entity.dFileUrl, entity.md5, map)
                                } else {
                                    hideProcess()
                                    toast(this@OtherRemoteDetailActivity, getString(R.string.this_process_no_file))
                                }
                            }
                        }
                    } else {
                        hideProcess()
                        toast(this@OtherRemoteDetailActivity, getString(R.string.no_file))
                    }
                } else if (it.error_code!= null && it.error_code == 930) {

                    hideProcess()
                    toast(this@OtherRemoteDetailActivity, getString(R.string.loaction_error) + "930")
                } else {
                    hideProcess()
                    toast(this@OtherRemoteDetailActivity, getString(R.string.get_process_fail) + it.error_code)
                }
            },
            {
                // Transport failures hide the progress dialog and toast the throwable's text.
                hideProcess()
                toast(this@OtherRemoteDetailActivity, it.toString())

            }
        )

    }

    /**
     * 获取指定下标钥匙的固件文件
     * 根据设置的钥匙下标，网络获取固件
     *
     */
    private fun loadEditFile() {
        // Sends the same request as loadFile, fixed to key 1, but instead of writing it opens
        // ChipDataEditActivity with chipType, the first URL after sorting, and chipDatas when not
        // empty.
        positionKey = 1
        showProcess(getString(R.string.loading))
        contextCurrenFileId = remoteControlEntity.id.toLong()
        val map = HashMap<String, String>()
        map["remoteId"] = remoteControlEntity.id
        map["keyStyle"] = setKeyType(this)!!
        map["keyIndex"] = (positionKey).toString()
        map["lat"] = getLat(this).toString()
        map["lot"] = getLot(this).toString()
        map["devInfo"] = HandleBluetoothDateUtils.getHexStrings(devInfo)
        map["macId"] = AesUtils.encrypt(BleManager.getInstance().bleDevice.mac.replace(":", ""))
        map["stmId"] = AesUtils.encrypt(HandleBluetoothDateUtils.devid)
        map["devShape"] = keyPageNumber
        map["voltage"] = voltage
        runRxLambda(
            MyApplication.App().service.getRcOtherBleBlueFileByIdWithLoc(map),
            {
                if (it.error_code!= null && it.error_code == 6513) {
                    if (it.contentData != null && it.contentData!!.isNotEmpty()) {
                        hideProcess()
                        resultEntity = it.contentData!!.sortedBy{  it.dFileUrl}
                        val intent = Intent(
                            this@OtherRemoteDetailActivity,
                            ChipDataEditActivity::class.java
                        )
                        intent.putExtra("type", chipType)
                        intent.putExtra("url", resultEntity[0].dFileUrl)
                        if (chipDatas!!.isNotEmpty()){
                            intent.putExtra("datas", chipDatas)
                        }
                        startActivity(intent)
                    } else {
                        hideProcess()
                        toast(this@OtherRemoteDetailActivity, getString(R.string.no_file))
                    }
                } else if (it.error_code!= null && it.error_code == 930) {

                    hideProcess()
                    toast(this@OtherRemoteDetailActivity, getString(R.string.loaction_error) + "930")
                } else {
                    hideProcess()
                    toast(this@OtherRemoteDetailActivity, getString(R.string.get_process_fail) + it.error_code)
                }
            },
            {
                hideProcess()
                toast(this@OtherRemoteDetailActivity, it.toString())

            }
        )

    }

    // Subscribes to bus events by name; each handler hides progress or reports, and
    // DOWNLOAD_SUCCESS uploads a state-2 log and closes the screen.
    private fun initEvent() {
        mRxManager?.on("DOWNLOAD_SUCCESS") { o: Boolean ->
            hideProcess()
            uploadLog(2)
            finish()
        }
        // BLUE_DISCONNECT is subscribed twice, here and below, and both handlers only hide the
        // progress dialog.
        mRxManager?.on(
            "BLUE_DISCONNECT"
        ) { device: BleDevice ->
            handBlueDisconnect(
                device
            )
        }
        mRxManager?.on(
            "BLUE_FAIL_CONNECT"
        ) { data: String? ->
            toast(
                this@OtherRemoteDetailActivity,
                getString(R.string.connect_fail)
            )
        }
        // The success text formats positionKey into change_key_success2, so a write to key 1 shows
        // 1.
        mRxManager?.on("CHANGE_KEY_SUCCESS") { data: String? ->
            hideProcess()
            showTipDialog(
                getString(R.string.tip),
                String.format(
                    getString(R.string.change_key_success2),
                    positionKey
                )
            )
        }

        // A CRC error uploads a state-0 log and shows the received MAC after down_fail.
        mRxManager?.on(
            "CRC_ERROR"
        ) { mac: String? ->
            hideProcess()
            uploadLog(0)
            showTipDialog(
                getString(R.string.error), getString(R.string.down_fail) + mac
            )
        }

        mRxManager?.on(
            "BLUE_DISCONNECT"
        ) { device: BleDevice? ->
            hideProcess()

        }

        mRxManager?.on(
            "download_error"
        ) { t: String ->
            hideProcess()
            showTipDialog(getString(R.string.error), t)
        }
        // Puts the reported percentage into the progress text, e.g. 42.5 gives write_file followed
        // by "42.5%".
        mRxManager?.on(
            "DOWNLOAD_PROCESS"
        ) { d: Double ->
            progressDialog!!.setMessage(
                getString(R.string.write_file) + d + "%"
            )
        }
        // EDIT_CHIP_DATA is subscribed with a handler that does nothing.
        mRxManager.on(
            "EDIT_CHIP_DATA"
        ) { _: Any? -> }
    }

    /**
     * 0失败 2成功
     *
     * @param type
     */
    private fun uploadLog(type: Int) {

        // Builds the statistics record from the same values loadFile sends plus the state;
        // setKeyType must return a decimal string, because toInt throws otherwise.
        val resultEntity = ResultEntity()
        resultEntity.blue832Id = HandleBluetoothDateUtils.devid
        resultEntity.remoteId = remoteControlEntity.id
        resultEntity.keyStyle = setKeyType(this)!!.toInt()
        resultEntity.lat = getLat(this).toString()
        resultEntity.log = getLot(this).toString()
        resultEntity.devInfo = HandleBluetoothDateUtils.getHexStrings(devInfo)
        resultEntity.devShape = keyPageNumber
        resultEntity.keyIndex = positionKey
        resultEntity.states = type
        resultEntity.macId = AesUtils.encrypt(BleManager.getInstance().bleDevice.mac.replace(":", ""))
        resultEntity.stmId = AesUtils.encrypt(HandleBluetoothDateUtils.devid)
        resultEntity.voltage = voltage

        // Both callbacks are empty, so the result and any failure of the upload are ignored.
        runRxLambda(
            MyApplication.App().service.rcOtherBleBlueStatistics(resultEntity),
            { },
            { }
        )
    }


    /**
     * 开始下载固件,写入钥匙
     */
    private fun startDownFile(
        url: String,
        md5: String,
        map: HashMap<String, String>
    ) {
        // Only a connected device proceeds; devType 1 also needs keyStyle "A1", otherwise progress
        // is hidden and baoma_tip shown.
        if (BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
            if (remoteControlEntity.devType == 1 && keyStyle != "A1") {
                hideProcess()
                toast(this,getString(R.string.baoma_tip))
            } else {
                // Both completion flags are cleared before every download so a new write starts
                // from a clean state.
                isFinishMoniData = false
                isFinishEeprom = false
                downFile(url, md5, map)
            }
        } else {
            // Without a connection the BLE manager screen opens.
            startUI(this, BlueMangerActivity::class.java)
        }
    }

    var isFinishMoniData = false
    var isFinishEeprom = false

    // Ignores the device argument and only hides progress.
    private fun handBlueDisconnect(bleDevice: BleDevice) {
        hideProcess()
    }

    /**
     * 下载区域，和蓝牙交互
     */


    private fun refresh() {
        // Stops the refresh spinner at once, since nothing is reloaded.
        findViewById<RefreshLayout>(R.id.baseRefreshLayout).isRefreshing = false
    }


    // Confirms quitting when the progress dialog is cancelled; one callback does nothing and the
    // other shows progressDialog again.
    override fun progressDialogCancle() {
        buildDialog(getString(R.string.are_you_quit), { }) { progressDialog!!.show() }
            .setCanceledOnTouchOutside(false).build().show()
    }

    /**
     * 发送蓝牙固件数据
     *
     * @param url
     * @param md5
     * @param map
     */
    fun downFile(url: String, md5: String, map: HashMap<String, String>) {
        // Saves the file under SystemConstants.remotePath; the DownloadCallback gets this
        // activity, the md5, the url and the request map.
        showProcess(getString(R.string.ready_file))
        DownloadUtil.getInstance()
            .download(url, SystemConstants.remotePath, DownloadCallback(this, md5, url, map))
    }


    // Inflates the menu only for admins but returns true for everyone, so non-admins get an empty
    // menu.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        if (getData(this, ISADMIN) == "1") {
            menuInflater.inflate(R.menu.remote_detail, menu)
        }
        return true

    }

    // Home finishes the screen, set1 opens the feedback list with type 2, and every item, handled
    // or not, returns true.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        /*
         * 傳回被選取的 MenuItem 物件資訊，並且透過 getItemId() 方法，
         * 識別是哪一個 MenuItem 項目選項
         */
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.set1 -> {
                val intent1 = Intent(this, OtherFeedAdviseListActivity::class.java)
                intent1.putExtra("carBrandName", findViewById<TextView>(R.id.car_type).text.toString())
                intent1.putExtra("remoteControlEntity", remoteControlEntity)
                intent1.putExtra("userFeedback", remoteControlEntity.userFeedback)
                intent1.putExtra("type", 2)
                startActivity(intent1)
            }

        }

        return true
    }

    // The layout must contain every view id that initView, initDate and the list setup look up.
    override fun getLayoutId(): Int {
        return R.layout.activity_remote_control_detail
    }


}
