/*
 * Keeps the parent's screen and its type switch, replacing only the feedback and remarks requests
 * with the other family's endpoints.
 */
package com.ralvelix.smartcard.ui.remote

import com.ralvelix.smartcard.app.MyApplication.Companion.App

/** The "other" family's twin of NormalFeedAdviseListActivity. */
class OtherFeedAdviseListActivity : NormalFeedAdviseListActivity() {
    override fun feedback(id: String) = App().service.getRcOtherBleLastfeedback(id)
    override fun remarks(id: String) = App().service.getRcOtherBleBlueTestRemarks(id, 2)
}
