package com.ralvelix.smartcard.data

/** The server's answer envelope; errcode and url come with the v3 file-link answer. */
class ReturnData<out T>(
    val error_code: Int?,
    val error_msg: String?,
    val contentData: T?,
    val errcode: String?,
    val url: String?
)
