package com.ralvelix.smartcard.ui.main.activity

import com.ralvelix.smartcard.app.MyApplication

/** The second-level after-sale contacts (the points shop's after-sale button). */
class AfterSaleOtherActivity : AfterSaleActivity() {
    override fun list(map: HashMap<String, String>) = MyApplication.App().service.CustomerList(map)
}
