/*
 * Lets the user browse folders from a start path and pick a file, whose absolute path is then
 * posted through mRxManager under the caller's action key. initView wires the list, side bar and
 * search box, then loads the start folder. Every folder change goes through initDate, which
 * rebuilds the shared files list, sorts it by a first-letter key and puts a "..." back entry at
 * the top. The text of tvFile holds the current folder, so going up reads it back. The screen
 * closes once a file is confirmed or a "WRITE_REMOTE_DATA" event arrives.
 */
package com.ralvelix.smartcard.ui.system

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.data.MemberInfo
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.scan.ScanZxingActivity
import com.ralvelix.smartcard.ui.system.adapter.FileAdapter
import com.ralvelix.smartcard.view.ClearEditText
import com.ralvelix.smartcard.view.SideBar
import com.dalralio.common.utils.ChineseCharToEnUtils
import com.dalralio.common.utils.FileUtils
import com.dalralio.common.utils.setContextCurrenFileId
import com.dalralio.common.utils.startUI
import com.dalralio.common.utils.toast
import kotlinx.android.synthetic.main.activity_file_choose.*
import rx.functions.Action1
import java.io.File
import java.util.Collections

class FileChooserActivity: BaseActivity() {
    private var mAdapter: FileAdapter? = null
    /**
     * Entries of the folder being shown. initDate refills it in place, and the search filter reads
     * from it.
     */
    private var files: ArrayList<MemberInfo> = ArrayList<MemberInfo>()

    override fun getLayoutId(): Int = R.layout.activity_file_choose

    override fun showToolbar(): Boolean {
        return true
    }

    override fun initView() {
        setTitle(getString(R.string.title_select_file))
        val action = intent.getStringExtra("action")
        var defaultFilePath = intent.getStringExtra("defaultFilePath")
        var defaultFile = File(defaultFilePath)
        // Creates the start folder when it is missing, so the first listing has a directory to
        // read.
        if (!defaultFile.exists()) {
            defaultFile.mkdirs()
        }
        mSideBar.setTextView(letterPopup)
        mAdapter = FileAdapter()
        mListView.setAdapter(mAdapter)
        files = ArrayList<MemberInfo>()
        tvFile.text = FileUtils.getSDCardPath()
        mListView.setOnItemClickListener(object: AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                // The "back" entry (letter "...") that initDate inserts first moves up to the parent
                // folder instead of opening a file; a search can filter it out.
                if (mAdapter!!.getItem(position).letter == "...") {
                    // Stops at the SD card root. FileUtils.getSDCardPath's value ends in a slash
                    // and tvFile holds no trailing one, so "/sd" plus "/" matches a root of
                    // "/sd/".
                    if (tvFile.text.toString() + "/" == FileUtils.getSDCardPath()) {
                        toast(getString(R.string.has_top))
                        return
                    }
                    val file = tvFile.text.toString()
                    // The parent of the shown path becomes the new current folder, and it is
                    // listed.
                    val parentFile = File(file).parent
                    tvFile.text = parentFile
                    val fileList = FileUtils.getFileList(parentFile)
                    initDate(fileList)
                } else {
                    val item = mAdapter!!.getItem(position)
                    if(item.file.isDirectory){
                        tvFile.text = item.file.path
                        val fileList = FileUtils.getFileList(item.file.path)
                        initDate(fileList)
                    }else {
                        // On confirm, sets the current file id to 0, then posts the path under the
                        // caller's action key and closes.
                        showTipDialog(getString(R.string.confirm_wirte_this_file),{
                            setContextCurrenFileId(0)
                            mRxManager?.post(action, item.file.absolutePath)
                            finish()
                        })
                    }
                }
            }

        })
        mSideBar.setOnTouchingLetterChangedListener(object: SideBar.OnTouchingLetterChangedListener{
            override fun onTouchingLetterChanged(s: String) {
                // Looks up the first row whose section matches the touched letter's first
                // character; -1 means no row has it.
                val position: Int = mAdapter!!.getPositionForSection(s.get(0))
                if (position != -1) {
                    mListView.setSelection(position)
                }
            }

        })
        searchBar.addTextChangedListener(object: TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var filterDateList  = ArrayList<MemberInfo>()
                if (TextUtils.isEmpty(s.toString())) {
                    // Uses the same list object as files, so the sort below reorders files itself.
                    filterDateList = files!!
                } else {
                    for (memberInfo in files!!) {
                        val name = memberInfo.file.name
                        // Case-sensitive substring match on the file name.
                        if (name.contains(s!!)) {
                            filterDateList.add(memberInfo)
                        }
                    }
                }
                // The "..." entry stays first because "." sorts before "A" to "Z", and the
                // comparator ranks "#" last.
                Collections.sort(filterDateList, PinyinComparator.getInstance())
                mAdapter!!.setData(filterDateList)
                mAdapter!!.notifyDataSetChanged()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        // Replaces the SD card path set above, so the list starts at the requested folder.
        tvFile.text = defaultFilePath
        initDate(FileUtils.getFileList(defaultFilePath))
        mRxManager.on("WRITE_REMOTE_DATA", object: Action1<ByteArray> {
            override fun call(t: ByteArray?) {
                finish()
            }

        })
        // The top area is shown only for the "SELECT_HCS_DATA" action.
        if("SELECT_HCS_DATA".equals(action)){
            top.visibility = View.VISIBLE
        }
    }

    /**
     * Turns a directory listing into list rows, refills files, shows them, and scrolls back to the
     * top.
     */
    fun initDate(fileList: List<File>) {
        files?.clear()
        for (i in 0 until fileList.size) {
            val info = MemberInfo(fileList[i], 1)
            if (fileList[i] == null) {
                continue
            }
            // The key is the upper-cased first character of the spelling. For example,
            // "report.txt" gets "R", while a name whose spelling starts with a digit or is empty
            // gets "#".
            val spelling = ChineseCharToEnUtils.getSpelling(fileList[i].name)
            val pinyin = if (spelling != null && spelling.length > 0) {
                spelling.substring(0, 1).toUpperCase()
            } else {
                "#"
            }
            if (pinyin!!.matches(Regex("[A-Z]"))) {
                info.letter = pinyin.toUpperCase()
            } else {
                info.letter = "#"
            }
            files!!.add(info)
        }
        // Sort, then put the entry for going back to the parent directory first
        Collections.sort(files!!,PinyinComparator.getInstance())
        // This is added after sorting so it stays at index 0.
        val info = MemberInfo(File("",getString(R.string.back_front)), 1)
        info.letter = "..."
        files.add(0,info)
        mAdapter!!.setData(files)
        mAdapter!!.notifyDataSetChanged()
        mListView.setSelection(0)
        mListView.setVisibility(View.VISIBLE)
        mSideBar.setVisibility(View.VISIBLE)
    }

    /**
     * The scan menu is added only for the "SELECT_HCS_DATA" action.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if ("SELECT_HCS_DATA".equals(intent.getStringExtra("action"))) {
            menuInflater.inflate(R.menu.hsc_scan, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.scan -> {
                // Opens the QR scanner; this screen does not read back any result from it.
                startUI(this, ScanZxingActivity().javaClass)
            }
        }
        return true
    }

    /**
     * Orders rows by letter key. Equal keys give 0, and Collections.sort is stable, so rows with
     * the same key keep their listing order. "@" goes before all others and "#" after all others.
     * The rest use string order, so "B" against "#" gives -1, and "A" against "C" gives a negative
     * value.
     */
    class PinyinComparator : Comparator<MemberInfo> {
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

        companion object {

            private var instance: PinyinComparator? = null
            /**
             * Made on first use, then reused by every later sort.
             */
            fun getInstance(): PinyinComparator {
                if (instance == null) {
                    instance = PinyinComparator()
                }
                return instance!!
            }
        }

    }

    companion object {
        /**
         * Starts the chooser, passing filePath as the start folder and action as the key under
         * which the chosen path is posted.
         */
        fun Action(activity: Context, filePath:String, action:String){
            val intent = Intent(activity, FileChooserActivity::class.java)
            intent.putExtra("defaultFilePath",filePath)
            intent.putExtra("action",action)
            activity.startActivity(intent)
        }
    }

}
