/*
 * Provides the Bluetooth screen and the device list it shares with BlueMangerDialog. BlueList
 * wires a layout's list, scan and disconnect buttons to the BleManager singleton. Scanning fills
 * two parallel lists, devices and their labels, and a tap connects the device at the tapped index.
 * show() redraws the link state from whatever device BleManager holds. The activity passes an
 * empty onConnected and cancels the scan when it is destroyed.
 */
package com.ralvelix.smartcard.ui.blue

import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.clj.fastble.BleManager
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.data.BleDevice
import com.dalralio.common.utils.toast
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity

/** Bluetooth screen: scan for the programmer, tap one to connect, see and drop the link. */
class BlueMangerActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_blue_manger

    override fun initView() {
        title = getString(R.string.blue_title)
        BlueList(findViewById(R.id.blue_root)) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        BleManager.getInstance().cancelScan()
    }
}

/** The device list of BlueMangerActivity and BlueMangerDialog; [onConnected] runs once a link is ready. */
internal class BlueList(private val root: View, private val onConnected: () -> Unit) {
    /**
     * Kept in step with adapter: row i of the list is devices[i], so scan() clears both together
     * and its callback adds to both together.
     */
    private val devices = ArrayList<BleDevice>()
    private val adapter = ArrayAdapter<String>(root.context, android.R.layout.simple_list_item_1)

    init {
        val lv = root.findViewById<ListView>(R.id.lv_devices)
        lv.adapter = adapter
        lv.setOnItemClickListener { _, _, i, _ -> connect(devices[i]) }
        root.findViewById<View>(R.id.bt_scan).setOnClickListener { scan() }
        // The device is read before disconnect() so the BLUE_DISCONNECT post can still carry it;
        // nothing is posted when no device was held.
        root.findViewById<View>(R.id.bt_disconnect).setOnClickListener {
            val d = BleManager.getInstance().bleDevice
            BleManager.getInstance().disconnect()
            if (d != null) RxBus.getInstance().post("BLUE_DISCONNECT", d)
            show()
        }
        show()
        // Building the list starts a scan at once, after the link state is drawn.
        scan()
    }

    private fun scan() {
        devices.clear()
        adapter.clear()
        val on = BleManager.getInstance().scan { d ->
            devices.add(d)
            adapter.add(d.name + "\n" + d.mac)
        }
        // A false result from scan() is shown as the Bluetooth-off toast, and the lists stay
        // empty.
        if (!on) root.context.toast(root.context.getString(R.string.blue_off))
    }

    private fun connect(d: BleDevice) {
        BleManager.getInstance().connect(d, object : BleManager.BleGattCallback {
            override fun onConnectSuccess(device: BleDevice) {
                show()
                onConnected()
            }

            override fun onConnectFail(device: BleDevice) = root.context.toast(root.context.getString(R.string.connect_fail))
        })
    }

    private fun show() {
        // show() asks BleManager instead of keeping its own state, so it also reflects links made
        // or dropped elsewhere; d is dereferenced only when isConnected(d) is true.
        val d = BleManager.getInstance().bleDevice
        val on = BleManager.getInstance().isConnected(d)
        root.findViewById<TextView>(R.id.tv_connected).text =
            if (on) root.context.getString(R.string.connected_to, d.name + " " + d.mac) else root.context.getString(R.string.not_connected)
        root.findViewById<View>(R.id.bt_disconnect).visibility = if (on) View.VISIBLE else View.GONE
    }
}
