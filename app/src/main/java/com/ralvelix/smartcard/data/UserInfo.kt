package com.ralvelix.smartcard.data

/** The login answer. The flags are Int so that toString() gives "1"/"2" as stored in the settings. */
class UserInfo {
    var uuid = ""
    var jmdtoken = ""
    var nickName = ""
    var thumbAvatar = ""
    var isAdmin = 0
    var bleCarAuthor = 0
    var isRegistration = 0
}
