/*
 * Shows car brands as a letter-grouped list with a side index, loaded by a server request and
 * opening the model list for a tapped brand. initView wires the views and calls synDate, whose
 * callback stores the result in carBrandEntities and goes through iniLocaldate to initDate, which
 * builds the MemberInfo rows, sorts them and fills the adapter. The tvClose button fetches
 * remote-control updates into the DAO and a dialog, and the menu opens a file chooser or the
 * Bluetooth screen. RxBus events SELECT_FILE and DOWNLOAD_SUCCESS close the activity.
 */
package com.ralvelix.smartcard.ui.remote

import android.content.Intent
import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.clj.fastble.BleManager
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.dao.DaoSession
import com.ralvelix.smartcard.data.MemberInfo
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.blue.BlueMangerActivity
import com.ralvelix.smartcard.ui.main.fragment.NormalRemoteUpdateDialog
import com.ralvelix.smartcard.ui.remote.adapter.MembersAdapter
import com.ralvelix.smartcard.ui.remote.entity.CarBrandEntity
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity
import com.ralvelix.smartcard.ui.system.FileChooserActivity
import com.ralvelix.smartcard.view.LoadingTip
import com.ralvelix.smartcard.view.SideBar
import com.dalralio.common.utils.ChineseCharToEnUtils
import com.dalralio.common.utils.FileUtils
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.ISADMIN
import com.dalralio.common.utils.contextCurrenKey
import com.dalralio.common.utils.e
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.startUI
import com.dalralio.common.utils.toast
import java.util.Collections
import java.util.Comparator

class NormalListActivity : BaseActivity() {

    /**
     * Forwarded as the "type" extra with each brand opened from the list.
     */
    internal var type: Int = 0
    private var mAdapter: MembersAdapter? = null
    private var mAllMemberList: ArrayList<MemberInfo>? = null
    /**
     * Starts as an empty list, so a failed first request falls through iniLocaldate to the empty
     * tip.
     */
    internal var carBrandEntities: ArrayList<CarBrandEntity>? = ArrayList()

    /**
     * Orders rows by their letter with "@" first and "#" last; for example "#" against "A" hits
     * the third branch and returns 1, so "#" rows sort after every letter.
     */
    internal class PinyinComparator : Comparator<MemberInfo> {

        override fun compare(o1: MemberInfo, o2: MemberInfo): Int {
            return if (o1.letter == o2.letter) {
                0
            } else if (o1.letter == "@" || o2.letter == "#") {
                -1
            } else if (o1.letter == "#" || o2.letter == "@") {
                1
            } else {
                o1.letter.compareTo(o2.letter)
            }
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_remote_control
    }

    override fun showToolbar(): Boolean {
        return true
    }

    override fun initView() {
        setTitle(getString(R.string.car_list))
        toast(this,getString(R.string.please_select_progrom))

        // Both events close this screen; DOWNLOAD_SUCCESS also hides the progress dialog first.
        mRxManager?.on("SELECT_FILE") { str: String ->
            finish()
        }
        mRxManager?.on("DOWNLOAD_SUCCESS") { str: Boolean ->
            hideProcess()
            finish()
        }
        val dialog = findViewById<TextView>(R.id.rc_popup_bg)
        val sideBar = findViewById<SideBar>(R.id.mSideBar)
        sideBar.setTextView(dialog)

        mAdapter = MembersAdapter()
        findViewById<ListView>(R.id.mListView).adapter = mAdapter
        mAllMemberList = ArrayList()

        findViewById<LoadingTip>(R.id.loadedTip).setLoadingTip(LoadingTip.LoadStatus.loading)
        findViewById<ListView>(R.id.mListView).onItemClickListener = AdapterView.OnItemClickListener { parent, view, i, id ->
            val item = mAdapter!!.getItem(i)
            val intent = Intent(this@NormalListActivity, NormalRemoteModelListActivity::class.java)
            intent.putExtra("model",item.carBrandEntity)
            intent.putExtra("type",type)
            startActivity(intent)
        }
        findViewById<SideBar>(R.id.mSideBar).setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {

            override fun onTouchingLetterChanged(s: String) {
                // The section is the first character's code, e.g. 66 for "B"; a result of -1
                // leaves the list where it is.
                val position = mAdapter!!.getPositionForSection(s[0].toInt())
                if (position != -1) {
                    findViewById<ListView>(R.id.mListView).setSelection(position)
                }
            }
        })
        findViewById<TextView>(R.id.tvClose).setOnClickListener {
            showProcess(getString(R.string.loading))
            // The current time in milliseconds is sent as updatetime, with the stored language
            // defaulting to "zh".
            getUpdateList(System.currentTimeMillis())
        }
        findViewById<TextView>(R.id.searchBar).setOnClickListener {
            startUI(this,NormalSearchRemoteActivity::class.java)
        }

        findViewById<LoadingTip>(R.id.loadedTip).setLoadingTip(LoadingTip.LoadStatus.loading)

        synDate(0)//刷新
    }

    private fun getUpdateList(updatetime:Long){
        runRxLambda(MyApplication.App().service.RcNorbleBlueUpdate(updatetime, getData(this, LANG, "zh"), 1),{
            hideProcess()
            if (it.contentData!!.isNotEmpty()){
                // insertOrReplaceInTx writes all rows in one transaction, replacing stored rows
                // that share a key, before the same list is shown in the update dialog.
                MyApplication.App().mDaoSession.remoteControlEntityDao.insertOrReplaceInTx(it.contentData)

                    val downStartDialog = NormalRemoteUpdateDialog()
                downStartDialog.setList(it.contentData as ArrayList<RemoteControlEntity>)
                downStartDialog.show(
                    supportFragmentManager,
                    ""
                )
            }else{
                toast(this,getString(R.string.no_update))
            }
        },{
            hideProcess()
            e(it.toString())
            it?.printStackTrace()
        })
    }

    /**
     * Rebuilds mAllMemberList from scratch each call, so repeated loads do not duplicate rows.
     */
    private fun initDate(carBrandEntities: List<CarBrandEntity>) {
        mAllMemberList!!.clear()
        for (i in carBrandEntities.indices) {
            val memberInfo = MemberInfo(carBrandEntities[i], 1)
            if (carBrandEntities[i] == null) {
                continue
            }
            // This one brand name gets "O" directly instead of going through getSpelling.
            if (carBrandEntities[i].dName == "讴歌") {
                memberInfo.letter = "O"
            } else {
                val letter = ChineseCharToEnUtils.getSpelling(carBrandEntities[i].dName)
                // Takes the first character of the spelling in upper case; a null or empty
                // spelling yields "#".
                val sortString = if (letter != null && letter.isNotEmpty()) {
                    letter.substring(0, 1).toUpperCase()
                } else {
                    "#"
                }
                // Anything that is not a single A to Z letter, such as a digit, becomes "#", which
                // the comparator puts last.
                if (sortString.matches("[A-Z]".toRegex())) {
                    memberInfo.letter = sortString.toUpperCase()
                }else {
                    memberInfo.letter = "#"
                }
            }
            mAllMemberList!!.add(memberInfo)
        }
        // The list is sorted before it goes to the adapter, so getPositionForSection works on
        // letter-grouped data.
        Collections.sort(mAllMemberList, PinyinComparator())
        mAdapter!!.setData(mAllMemberList)
        // The view updates are posted to the UI thread so they run there whichever thread called
        // initDate.
        runOnUiThread {
            mAdapter!!.notifyDataSetChanged()
            findViewById<LoadingTip>(R.id.loadedTip).setLoadingTip(LoadingTip.LoadStatus.finish)
            findViewById<ListView>(R.id.mListView).visibility = View.VISIBLE
            findViewById<SideBar>(R.id.mSideBar).visibility = View.VISIBLE
        }
    }

    fun synDate(time: Long) {
        // Request parameters are the time, the stored language (default "zh") and the stored admin
        // flag (default "0").
        val hashMap = hashMapOf<String, String>()
        hashMap["time"] = time.toString()
        hashMap["lang"] = getData(this, LANG, "zh")
        hashMap["admin"] = getData(this, ISADMIN, "0")
        runRxLambda(MyApplication.App().service.RcNormalCarBrandList(hashMap),{ it ->
            findViewById<LoadingTip>(R.id.loadedTip).visibility = View.GONE
            // Only this error code counts as success; any other code shows error_msg and leaves
            // the list unloaded.
            if (it.error_code == 6513) {
                carBrandEntities = it.contentData!!.contentData as ArrayList<CarBrandEntity>?
                iniLocaldate()
            } else {
                toast(this,it.error_msg)
            }
        },{
            e(it.toString())
            it?.printStackTrace()
            // On a network failure the list is built from whatever carBrandEntities already holds.
            iniLocaldate()
        })
    }

    private fun iniLocaldate() {
        if (carBrandEntities != null && carBrandEntities!!.size > 0) {
            initDate(carBrandEntities!!)
        } else {
            runOnUiThread {
                findViewById<LoadingTip>(R.id.loadedTip).setLoadingTip(LoadingTip.LoadStatus.empty)
            }
        }
    }

    /**
     * Columns are read by index, so the SQL must select dType, dFlag, id, dName, dParentId,
     * dUpdateTime, dNameEn and dBrandImg in that order; the cursor is closed in finally even if a
     * read throws.
     */
    internal fun query(session: DaoSession, sql: String): ArrayList<CarBrandEntity> {
        val list = ArrayList<CarBrandEntity>()
        val cursor = session.database.rawQuery(sql, null)
        try {
            if (cursor.moveToFirst()) {
                do {
                    val carBrandEntity = CarBrandEntity()
                    carBrandEntity.dType = cursor.getInt(0)
                    carBrandEntity.dFlag = cursor.getInt(1)
                    carBrandEntity.id = cursor.getString(2)
                    carBrandEntity.dName = cursor.getString(3)
                    carBrandEntity.dParentId = cursor.getString(4)
                    carBrandEntity.dUpdateTime = cursor.getString(5)
                    carBrandEntity.dNameEn = cursor.getString(6)
                    carBrandEntity.dBrandImg = cursor.getString(7)
                    list.add(carBrandEntity)
                } while (cursor.moveToNext())
            }
        } finally {
            cursor.close()
        }
        return list
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.remote, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.set1 -> {
                // Opening files needs a connected BLE device; otherwise the Bluetooth manager
                // screen opens instead.
                if (BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
                    contextCurrenKey = 0
                    // Android R (API 30) and above use a different start directory than older
                    // versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        // The "SELECT_FILE" key matches the event this activity listens for in
                        // initView to close itself.
                        FileChooserActivity.Action(this@NormalListActivity,FileUtils.getSDCardPath()+"/Download/WeiXin","SELECT_FILE")
                    else
                        FileChooserActivity.Action(this@NormalListActivity,FileUtils.getSDCardPath()+"Android/data/com.tencent.mm/MicroMsg/Download/","SELECT_FILE")
                }else{
                    startUI(this, BlueMangerActivity::class.java)
                }
            }
        }
        // Returning true marks every item as handled, including ones not matched above.
        return true
    }
}
