package com.ralvelix.smartcard.ui.main.entity

import java.io.Serializable

/** A points-shop item (type 0) or a contact card (any other type). */
class ShopEntity : Serializable {
    var id = ""
    var type = 0
    var gName: String? = null
    var gImage: String? = null
    var gIntroduction: String? = null
    var gIntegral = 0
    var gdiscounts = 0.0
    var gNum = 0
    var btnMsg: String? = null
    var isSkip = 0
    var skipUrl = ""
    var phone: String? = null
}
