/*
 * Supplies the wireless family's three requests. Brand taps go to RemoteControlModelListActivity,
 * a subclass that inherits these requests and open, so it differs from this class only in its
 * class.
 */
package com.ralvelix.smartcard.ui.remote

import android.content.Intent
import com.ralvelix.smartcard.app.MyApplication.Companion.App
import com.ralvelix.smartcard.ui.chip.activity.BeiqiActivity
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity

/** Wireless family: brands -> RemoteControlModelListActivity -> models, remotes -> BeiqiActivity. */
open class RemoteControlListActivity : RemoteFamilyActivity() {
    override val modelScreen: Class<*> get() = RemoteControlModelListActivity::class.java
    override fun brands(map: HashMap<String, String>) = App().service.RcBlueCarBrandList(map)
    override fun models(map: HashMap<String, String>) = App().service.RcBlueCarModelList(map)
    override fun remotes(map: HashMap<String, Any>) = App().service.getRcBlueDataListByCarId(map)
    override fun open(remote: RemoteControlEntity, carName: String) {
        // BeiqiActivity gets the remote's name, id and description rather than the whole entity; a
        // null description goes out as an empty tip.
        startActivity(Intent(this, BeiqiActivity::class.java).putExtra("title", remote.dName)
            .putExtra("remoteId", remote.id).putExtra("tip", remote.getdDes() ?: ""))
    }
}
