package com.ralvelix.smartcard.ui.remote.entity

/** A key data file of a remote: its link, MD5, key slot type and order. */
class RemoteFileEntity {
    var dFileUrl = ""
    var md5 = ""
    var dKeyType = 0
    var sort: String? = null
}
