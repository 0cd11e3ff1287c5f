package com.ralvelix.smartcard.ui.remote.entity

/** An entry of the JSON video list a remote's videoUrl may hold. */
class FileEntity {
    var url = ""
    var title = ""
    var videoTitle = ""
    var videoTitleEn = ""
}
