/*
 * Shows the Bluetooth device list as a dialog by inflating the activity's layout and handing its
 * view to BlueList, whose onConnected dismisses the dialog; the scan is cancelled when the view
 * goes away.
 */
package com.ralvelix.smartcard.ui.blue

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.clj.fastble.BleManager
import com.ralvelix.smartcard.R

/** BlueMangerActivity's device list as a dialog; it closes once a device is connected. */
class BlueMangerDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_blue_manger, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        BlueList(view) { dismiss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        BleManager.getInstance().cancelScan()
    }
}
