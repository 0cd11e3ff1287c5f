/*
 * Robolectric tests for greenDAO storage in smart.db and for the A–Z index: ordering with both
 * PinyinComparators, section lookup in FileAdapter and MembersAdapter, and how SideBar maps a
 * touch to a row. Data is written through the application's session and read back through a new
 * session over the same database.
 */
package com.ralvelix.smartcard

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.dao.DaoMaster
import com.ralvelix.smartcard.data.MemberInfo
import com.ralvelix.smartcard.data.RemoteEditEntity
import com.ralvelix.smartcard.ui.remote.NormalListActivity
import com.ralvelix.smartcard.ui.remote.adapter.MembersAdapter
import com.ralvelix.smartcard.ui.remote.entity.CarBrandEntity
import com.ralvelix.smartcard.ui.remote.entity.FileEntity
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity
import com.ralvelix.smartcard.ui.system.FileChooserActivity
import com.ralvelix.smartcard.ui.system.adapter.FileAdapter
import com.ralvelix.smartcard.view.GsonUtils
import com.ralvelix.smartcard.view.SideBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    /** The update list (server JSON) and the generator settings go into smart.db and come back. */
    @Test
    fun greenDaoStoresBothEntitiesInSmartDb() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // The first remote carries videoUrl as a nested JSON string; the second has calcStrs but
        // no video.
        val json = """[{"id":"7","dName":"奥迪A6L","dType":9,"userFeedback":1,
            "videoUrl":"[{\"url\":\"http://v/1.mp4\",\"title\":\"匹配视频\"}]"},{"id":"8","dName":"雅阁","calcStrs":"4D|1"}]"""
        val remotes: List<RemoteControlEntity> = Gson().fromJson(json, object : TypeToken<List<RemoteControlEntity>>() {}.type)
        val session = app.mDaoSession
        session.remoteControlEntityDao.insertOrReplaceInTx(remotes)
        // Inserting the same list twice replaces rows by key, so the table still holds two rows.
        session.remoteControlEntityDao.insertOrReplaceInTx(remotes)
        val edit = RemoteEditEntity()
        edit.setId("1")
        edit.setChipType("HT6P20X")
        session.remoteEditEntityDao.insertOrReplace(edit)
        edit.setRate("433.92")
        // A second insertOrReplace with id "1" updates that row, so one edit remains with both
        // chip type and rate.
        session.remoteEditEntityDao.insertOrReplace(edit)

        // A new session has its own empty identity scope, so its queries read rows from the
        // database rather than returning the cached objects.
        val fresh = DaoMaster(session.database).newSession()
        val stored = fresh.remoteControlEntityDao.queryBuilder().list().sortedBy { it.id }
        assertEquals(listOf("奥迪A6L", "雅阁"), stored.map { it.dName })
        assertEquals(9, stored[0].dType)
        assertNull(stored[0].calcStrs)
        assertEquals("4D|1", stored[1].calcStrs)
        // videoUrl stays a raw JSON string in the table and is parsed on read into an ArrayList.
        val videos = GsonUtils.fromList(stored[0].videoUrl, FileEntity::class.java)
        assertTrue(videos is ArrayList)
        assertEquals("http://v/1.mp4", videos[0].url)
        assertEquals("匹配视频", videos[0].title)
        val edits = fresh.remoteEditEntityDao.queryBuilder().list()
        assertEquals(1, edits.size)
        assertEquals("HT6P20X", edits[0].chipType)
        assertEquals("433.92", edits[0].rate)
        assertTrue(app.getDatabasePath("smart.db").exists())
    }

    /** A letter touched on the side bar selects the first row of its section, as both A–Z lists do. */
    @Test
    fun sideBarLetterFindsFirstRowOfItsSection() {
        val rows = ArrayList(listOf("Zeta" to "Z", "apple" to "A", "Banana" to "B", "avocado" to "A", "1x" to "#")
            .map { (name, letter) -> MemberInfo(File(name), 1).apply { this.letter = letter } })
        Collections.sort(rows, FileChooserActivity.PinyinComparator.getInstance())
        // The back row is inserted after sorting so it stays on top, ahead of the A section.
        rows.add(0, MemberInfo(File("", "返回上一级"), 1).apply { letter = "..." })
        val files = FileAdapter()
        files.setData(rows)
        assertEquals(listOf("...", "A", "A", "B", "Z", "#"), rows.map { it.letter })
        val numbered = listOf("1x", "2y").map { MemberInfo(File(it), 1).apply { letter = "#" } }
        for (c in listOf(FileChooserActivity.PinyinComparator.getInstance(), NormalListActivity.PinyinComparator()))
            // Rows sharing the '#' letter keep name order under both comparators.
            assertEquals(listOf("1x", "2y"), numbered.sortedWith(c).map { it.file.name })
        // A letter with no rows gives -1; '#' resolves to 5 because the back row at 0 is counted.
        assertEquals(-1, files.getPositionForSection('C'))
        assertEquals(5, files.getPositionForSection('#'))

        val app = RuntimeEnvironment.getApplication()
        val popup = TextView(app)
        var position = -2
        val bar = SideBar(app)
        bar.setTextView(popup)
        bar.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                position = files.getPositionForSection(s[0])
            }
        })
        bar.layout(0, 0, 20, 270)
        val t = SystemClock.uptimeMillis()
        // On the 270 px bar each of the 27 letters gets 10 px, so y 15 is letter B.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 15f, 0))
        assertEquals("B", popup.text.toString())
        // B's first row is 3, after "..." and the two A rows.
        assertEquals(3, position)

        val brands = MembersAdapter()
        // Without the back row the brand letters run A, A, B, Z, #, so A starts at 0 and Z at 3.
        brands.setData(ArrayList(rows.drop(1).map { MemberInfo(CarBrandEntity(), 1).apply { letter = it.letter } }))
        assertEquals(0, brands.getPositionForSection('A'.code))
        assertEquals(3, brands.getPositionForSection('Z'.code))
    }
}
