package com.ralvelix.smartcard.ui.remote.entity

/** A feedback remark of a remote. */
class TestEntity {
    var remark = ""
}
