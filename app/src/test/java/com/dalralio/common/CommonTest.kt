/*
 * Robolectric tests for shared helpers: country names sorted by pinyin or English depending on the
 * saved language, file MD5, the AES round trip, and how LoadingDialog handles its text.
 */
package com.dalralio.common

import android.app.Activity
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.dalralio.common.utils.AesUtils
import com.dalralio.common.utils.ChineseCharToEnUtils
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.MD5Utils
import com.dalralio.common.utils.saveData
import com.dalralio.common.view.LoadingDialog
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.data.CountryEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CommonTest {
    private fun country(zh: String, en: String) = CountryEntity().apply { countryZh = zh; countryEn = en }

    @Test
    fun namesSortByPinyinInitialsOrEnglishBySavedLanguage() {
        val list = listOf(country("中国", "China"), country("德国", "Germany"), country("阿富汗", "Afghanistan"))
        // No language is saved yet, so names sort by pinyin initials: 阿 A, 德 D, 中 Z.
        assertEquals(listOf("阿富汗", "德国", "中国"), list.sorted().map { it.countryZh })
        assertEquals("Z", list[0].getNameSortZh())
        // getSpelling gives lower-case pinyin: 奥 starts with a.
        assertEquals("a", ChineseCharToEnUtils.getSpelling("奥迪")!!.substring(0, 1))
        // Saving "en" under LANG switches the same comparison to English names: Afghanistan,
        // China, Germany.
        saveData(MyApplication.App(), LANG, "en")
        assertEquals(listOf("阿富汗", "中国", "德国"), list.sorted().map { it.countryZh })
    }

    @Test
    fun downloadedFileChecks() {
        val file = File.createTempFile("key", ".bin").apply { deleteOnExit(); writeText("abc") }
        // The well-known MD5 of "abc", in lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getFileMD5(file))
        // encrypt returns Base64 text while decrypt takes the raw cipher bytes, hence the NO_WRAP
        // decode in between.
        val cipher = Base64.decode(AesUtils.encrypt("钥匙数据|zh"), Base64.NO_WRAP)
        assertEquals("钥匙数据|zh", String(AesUtils.decrypt(cipher)))
    }

    @Test
    fun loadingDialogShowsMessageAndHidesEmptyOne() {
        val dialog = LoadingDialog(Robolectric.buildActivity(Activity::class.java).setup().get())
        val text = dialog.findViewById<TextView>(R.id.loading_tv)
        dialog.show("正在写入")
        assertEquals(View.VISIBLE, text.visibility)
        assertEquals("正在写入", text.text.toString())
        // An empty message hides the text view; after this call the dialog must not be cancelable.
        dialog.show("", false)
        assertEquals(View.GONE, text.visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }
}
