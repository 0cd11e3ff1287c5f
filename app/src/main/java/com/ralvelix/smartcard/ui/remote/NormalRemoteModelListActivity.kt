/*
 * Fills in RemoteFamilyActivity's three requests with the wired family's endpoints; since
 * modelScreen is not overridden, a brand tap restarts this same activity with "model".
 */
package com.ralvelix.smartcard.ui.remote

import android.content.Intent
import com.ralvelix.smartcard.app.MyApplication.Companion.App
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity

/** Wired family: a brand's models and their remotes -> NormalRemoteDetailActivity. */
class NormalRemoteModelListActivity : RemoteFamilyActivity() {
    override fun brands(map: HashMap<String, String>) = App().service.RcNormalCarBrandList(map)
    override fun models(map: HashMap<String, String>) = App().service.RcNormalCarModelList(map)
    override fun remotes(map: HashMap<String, Any>) = App().service.getRcNorBlueDataListByCarId(map)
    /**
     * Passes the tapped remote and the "brand model" name built by RemoteFamilyActivity as the
     * detail screen's extras.
     */
    override fun open(remote: RemoteControlEntity, carName: String) {
        startActivity(Intent(this, NormalRemoteDetailActivity::class.java)
            .putExtra("remoteControlEntity", remote).putExtra("carName", carName))
    }
}
