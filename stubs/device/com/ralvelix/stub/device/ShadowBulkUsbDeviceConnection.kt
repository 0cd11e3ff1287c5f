/*
 * Sends bulk transfers to the KeyProgrammer registered under the device's name, not to USB
 * hardware.
 */
package com.ralvelix.stub.device

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/** Stands in for the USB bulk pipes: routes bulk transfers to the plugged-in KeyProgrammer and refuses a claim another app holds. */
@Implements(UsbDeviceConnection::class)
class ShadowBulkUsbDeviceConnection : ShadowUsbDeviceConnection() {
    @field:RealObject
    private lateinit var real: UsbDeviceConnection

    @Implementation
    override fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray, off: Int, len: Int, timeout: Int): Int {
        val d: UsbDevice? = ReflectionHelpers.getField(real, "mDevice")
        val kp = d?.let { KeyProgrammer.BY_NAME[it.deviceName] }
        if (kp == null) {
            Thread.sleep(20)
            return -1
        }
        // OUT transfers drop the timeout, which Android applies both ways.
        return if (ep.direction == UsbConstants.USB_DIR_IN) kp.hostIn(buf, off, len, timeout) else kp.hostOut(buf, off, len)
    }

    @Implementation
    override fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray, len: Int, timeout: Int) = bulkTransfer(ep, buf, 0, len, timeout)

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        val d: UsbDevice? = ReflectionHelpers.getField(real, "mDevice")
        return d?.let { KeyProgrammer.BY_NAME[it.deviceName] }?.claimedElsewhere != true && super.claimInterface(intf, force)
    }
}
