package com.dalralio.common.utils

// SharedPreferences keys (getData/saveData)
const val LANG = "LANGUAGE_TYPE"
const val JMDTOKEN = "JMDTOKEN"
const val USERNAME = "USERNAME"
const val PASSWORD = "PASSWORD"
const val UUID = "UUID"
const val NICKNAME = "NICKNAME"
const val ISADMIN = "ISADMIN"
const val ISAPPADMIN = "ISAPPADMIN"
const val AVATAR = "AVATAR"
const val AUTH = "AUTH"

// Server base URL in use (saved under "IP")
var IP = "https://api.cardservice.example"

// State of the connected device and of the key being written, shared by the screens
var contextCurrenFileId = 0L
var contextCurrenKey = 0
var ContextCurrenRemoteType = 0
var devInfo = ByteArray(53)
var keyPageNumber = ""
var keyType = ByteArray(4)
var positionKey = 0
var voltage = ""
var keyStyle = ""
var ids: ByteArray? = null
var chipDatas = ByteArray(0)
var chipEepromParamDatas = ByteArray(0)
var chipMoniParamDatas = ByteArray(0)
var bydChipDatas = ""
var currenKeyCalcStrs = ""
var data4dByte = ""
var chipType = ""
