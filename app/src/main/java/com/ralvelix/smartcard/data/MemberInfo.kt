package com.ralvelix.smartcard.data

import com.ralvelix.smartcard.ui.remote.entity.CarBrandEntity
import java.io.File

/** A row of an A–Z list: a file (FileChooserActivity) or a car brand (NormalListActivity). */
class MemberInfo {
    lateinit var file: File
    lateinit var carBrandEntity: CarBrandEntity
    /** The index letter: "A".."Z" or "#". */
    var letter = ""

    constructor(file: File, type: Int) {
        this.file = file
    }

    constructor(carBrandEntity: CarBrandEntity, type: Int) {
        this.carBrandEntity = carBrandEntity
    }
}
