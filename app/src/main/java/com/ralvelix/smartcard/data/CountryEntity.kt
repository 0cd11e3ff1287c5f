/*
 * Holds one country's names, continent and codes, and orders countries for a sorted list by the
 * language stored under LANG. Chinese names are compared when that value is "zh" or unset, and
 * English names otherwise. The sort-letter getters work their letter out from the names on each
 * call.
 */
package com.ralvelix.smartcard.data

import com.ralvelix.smartcard.app.MyApplication
import com.dalralio.common.utils.ChineseCharToEnUtils
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.getData

class CountryEntity : Comparable<Any?> {
    var continent = ""
    var countryZh = ""
    var countryEn = ""
    private var NameSortZh = ""
    private var NameSortEN = ""
    var areaCode = ""
    var countryCode = ""

    /**
     * Reads the letter from countryZh on every call rather than from NameSortZh. It takes the
     * first character of the uppercased getFirstLetter result.
     */
    fun getNameSortZh(): String {
        return ChineseCharToEnUtils.getFirstLetter(countryZh).toUpperCase().substring(0, 1)
    }

    fun setNameSortZh(nameSort: String) {
        this.NameSortZh = nameSort
    }

    fun getNameSortEN(): String {
        // Takes the first character of countryEn as it is, without uppercasing, so "japan" yields
        // "j".
        return countryEn.subSequence(0, 1).toString()
    }

    fun setNameSortEN(nameSort: String) {
        this.NameSortEN = nameSort
    }

    /**
     * Both names go through getAllFirstLetter and are uppercased before the String comparison, so
     * letter case does not change the order. The other object must be a CountryEntity, or the cast
     * throws ClassCastException.
     */
    override operator fun compareTo(other: Any?): Int {
        val entity = other as CountryEntity
        return if (MyApplication.App().getData(LANG, "zh") == "zh") {
            ChineseCharToEnUtils.getAllFirstLetter(countryZh).toUpperCase().compareTo(
                ChineseCharToEnUtils.getAllFirstLetter(
                    entity.countryZh
                ).toUpperCase()
            )
        } else {
            ChineseCharToEnUtils.getAllFirstLetter(countryEn).toUpperCase().compareTo(
                ChineseCharToEnUtils.getAllFirstLetter(
                    entity.countryEn
                ).toUpperCase()
            )
        }
    }
}
