/*
 * Plain holder of six mutable fields, each starting empty, null or zero.
 */
package com.ralvelix.smartcard.data

class VersionEntity {
    var version = ""
    var describe: String? = null
    var describeEn: String? = null
    var rtime = 0L
    var click = 0
    var versionfile = ""
}
