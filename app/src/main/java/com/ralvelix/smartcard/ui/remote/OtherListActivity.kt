/*
 * Supplies the other family's brand, model and remote requests to RemoteFamilyActivity; with
 * modelScreen left at its default, a brand tap starts this activity again in model mode.
 */
package com.ralvelix.smartcard.ui.remote

import android.content.Intent
import com.ralvelix.smartcard.app.MyApplication.Companion.App
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity

/** "Other" family: brands, then (started again with "model") models and remotes -> OtherRemoteDetailActivity. */
class OtherListActivity : RemoteFamilyActivity() {
    override fun brands(map: HashMap<String, String>) = App().service.RcOtherCarBrandList(map)
    override fun models(map: HashMap<String, String>) = App().service.RcOtherCarModelList(map)
    override fun remotes(map: HashMap<String, Any>) = App().service.getRcOtherBleBlueDataListByCarId(map)
    /**
     * Sends the chosen remote and its "brand model" name to OtherRemoteDetailActivity.
     */
    override fun open(remote: RemoteControlEntity, carName: String) {
        startActivity(Intent(this, OtherRemoteDetailActivity::class.java)
            .putExtra("remoteControlEntity", remote).putExtra("carName", carName))
    }
}
