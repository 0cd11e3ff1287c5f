package com.dalralio.common.utils

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/** Pinyin of Chinese text (pinyin4j, first reading of each character); other characters stay as they are. */
object ChineseCharToEnUtils {
    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    private fun pinyin(c: Char): String? = PinyinHelper.toHanyuPinyinStringArray(c, format)?.firstOrNull()

    /** Full lowercase pinyin, e.g. "长城" -> "changcheng". */
    fun getSpelling(text: String?): String? = text?.map { pinyin(it) ?: it.toString() }?.joinToString("")

    /** Uppercase initial of every Chinese character, e.g. "中国" -> "ZG". */
    fun getAllFirstLetter(text: String): String = text.map { pinyin(it)?.first()?.uppercaseChar() ?: it }.joinToString("")

    fun getFirstLetter(text: String): String = getAllFirstLetter(text).take(1)
}
