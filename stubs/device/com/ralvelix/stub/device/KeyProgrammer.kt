/*
 * Answers the app's framed commands from in-memory state. reply unmasks each frame and checks its
 * start byte, length and CRC-16. It records every frame that passes. Until a command 5 carrying
 * "123456" arrives, it answers every other command with a refusal. A write runs in three steps:
 * command 2 gives the kind, slot and size, then command 3 sends chunks whose offset must equal the
 * bytes buffered so far, then command 4 checks the total size and CRC-16 before store files the
 * data into slots, settings or written. Answers and captured key presses travel by one of two
 * links. Over BLE, the wrapped GATT callback turns each characteristic write into a posted
 * notification. Over USB, hostOut queues the answer in toHost, and hostIn hands it out in pieces.
 * Connecting over BLE or attaching USB clears the unlock, so each new link must send command 5
 * first.
 */
package com.ralvelix.stub.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * Stands in for the key programmer (with its remote copier) that the app reaches over BLE or a
 * USB-OTG cable. It speaks the app's frame protocol with its own codec, written from the format
 * described in HandleBluetoothDateUtils, and answers from its own state. BLE runs on Robolectric's
 * Bluetooth shadows, USB on ShadowUsbManager and ShadowBulkUsbDeviceConnection.
 */
class KeyProgrammer(val name: String = "Magic-KP01", val mac: String = "C8:FD:19:4A:10:01") {
    var id = byteArrayOf(0x83.toByte(), 0x20, 0x19, 0x05, 0x11, 0x22, 0x33, 0x44)

    /** Key style DF, key page 23, slot 1 holds a key and is in use, slots 2-4 empty, 3700 mV. */
    val info = ByteArray(64).also {
        it[0] = 0xDF.toByte(); it[1] = 0x23; it[2] = 1; it[3] = -1; it[4] = -1; it[5] = -1
        it[6] = 1; it[7] = 0x0E; it[8] = 0x74
    }

    /** Lock/trunk/unlock/find codes, powers 0x60 ("0" at 433 MHz), rates 250 x 4, one frequency 433.92 MHz; [31] = CRC-8. */
    var settings = ByteArray(32).also {
        byteArrayOf(0, 1, 2, 4, 8, 0, 0, 0x60, 0x03, 0xE8.toByte(), 0x60, 0x03, 0xE8.toByte(), 1, 0x19, 0xDD.toByte(), 0x18, 0)
            .copyInto(it)
        it[31] = crc8(it, 31)
    }

    /** Key files by slot (0 = the whole key, 1-4). */
    val slots = ConcurrentHashMap<Int, ByteArray>(mapOf(1 to byteArrayOf(0x4B, 0x45, 0x59, 0x31)))

    /** Last data of the other write kinds, by kind: 2 remote data, 3 copy, 5 key ID, 6 copy-remote data. */
    val written = ConcurrentHashMap<Int, ByteArray>()

    /** Every plain frame received with a good CRC. */
    val frames = CopyOnWriteArrayList<ByteArray>()

    /** Flips a byte of the next data packet, as line noise would. */
    @Volatile
    var corruptNext = false

    private var unlocked = false
    private var kind = 0
    private var slot = 0
    private var size = 0L
    private val buf = ByteArrayOutputStream()

    /** One frame received from the app; returns the protected answer. */
    @Synchronized
    fun reply(raw: ByteArray): ByteArray {
        val f = mask(raw.clone())
        if (corruptNext && f.size > 9 && f[2] == 3.toByte()) {
            corruptNext = false
            f[8] = (f[8].toInt() xor 0x5A).toByte()
        }
        val c = crc16(f, f.size - 2)
        if (f.size < 5 || f[0] != 0xA5.toByte() || (f[1].toInt() and 0xFF) + 5 != f.size ||
            f[f.size - 2] != (c shr 8).toByte() || f[f.size - 1] != c.toByte()
        ) return encode(0xFE, byteArrayOf(1))
        frames.add(f)
        val cmd = f[2].toInt() and 0xFF
        val p = f.copyOfRange(3, f.size - 2)
        if (cmd == 5) {
            unlocked = String(p) == "123456"
            return encode(0x85, byteArrayOf(if (unlocked) 0 else 0x53))
        }
        if (!unlocked) return encode(0x85, byteArrayOf(0x53))
        return encode(cmd or 0x80, when (cmd) {
            1 -> id + info
            2 -> {
                kind = p[0].toInt()
                slot = p[1].toInt()
                size = be(p, 2, 4)
                buf.reset()
                byteArrayOf(if (kind in 1..6 && (kind != 1 || slot in 0..4)) 0 else 2)
            }
            3 -> if (be(p, 0, 4) == buf.size().toLong()) {
                buf.write(p, 4, p.size - 4)
                byteArrayOf(0)
            } else byteArrayOf(2)
            4 -> {
                val d = buf.toByteArray()
                byteArrayOf(if (d.size.toLong() == size && be(p, 0, 2) == crc16(d, d.size).toLong() && store(d)) 0 else 1)
            }
            6 -> settings.clone()
            7 -> byteArrayOf(p[0]) + (slots[p[0].toInt()]?.take(16)?.toByteArray() ?: ByteArray(0))
            else -> byteArrayOf(2)
        })
    }

    private fun store(d: ByteArray): Boolean {
        when (kind) {
            1 -> {
                slots[slot] = d
                if (slot in 1..4) info[1 + slot] = 1
            }
            4 -> {
                if (d.size != 32 || crc8(d, 31) != d[31]) return false
                settings = d
            }
            else -> written[kind] = d
        }
        return true
    }

    /** The copier caught a remote's key press: [capture] = type byte + data (header, key slot, trailer as
     *  CopyActivity reads them); the copier adds its XOR check byte, spoilt when [garbled]. */
    fun captureKey(capture: ByteArray, garbled: Boolean = false) {
        val f = byteArrayOf(0xA5.toByte(), (capture.size + 1).toByte()) + capture
        push(encode(0x88, capture + (f.fold(0) { x, b -> x xor b.toInt() } + if (garbled) 1 else 0).toByte()))
    }

    private fun push(frame: ByteArray) {
        if (usbOn) toHost.add(frame) else main.post { notifyApp(frame) }
    }

    // ---- BLE ----
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var appCb: BluetoothGattCallback? = null
    private lateinit var rx: BluetoothGattCharacteristic

    /** Advertises (a scan result replayed to every scan) and accepts GATT connections. */
    fun install(ctx: Context): BluetoothDevice {
        val adapter = ctx.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        val adv = byteArrayOf(2, 1, 6, (name.length + 1).toByte(), 9) + name.toByteArray()
        shadowOf(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos()))
        shadowOf(device).setGattConnectionInterceptor { onNewGatt(it) }
        return device
    }

    private fun onNewGatt(g: BluetoothGatt) {
        gatt = g
        unlocked = false
        val sg = shadowOf(g)
        val svc = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        rx = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        rx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        svc.addCharacteristic(tx)
        svc.addCharacteristic(rx)
        sg.addDiscoverableService(svc)
        sg.allowCharacteristicNotification(rx)
        val app = sg.gattCallback
        appCb = app
        sg.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) = app.onConnectionStateChange(g, s, n)
            override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = app.onServicesDiscovered(g, s)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) = app.onDescriptorWrite(g, d, s)
            override fun onMtuChanged(g: BluetoothGatt, m: Int, s: Int) = app.onMtuChanged(g, m, s)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
                val answer = reply(c.value.clone())
                app.onCharacteristicWrite(g, c, s)
                main.post { notifyApp(answer) }
            }
        }
        main.post { sg.notifyConnection(mac) }
    }

    @Suppress("DEPRECATION")
    private fun notifyApp(frame: ByteArray) {
        rx.value = frame
        appCb?.onCharacteristicChanged(gatt, rx)
    }

    /** The device goes out of range. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(mac) }
    }

    // ---- USB ----
    val usbDevice: UsbDevice by lazy {
        val intf = UsbInterface(0, 0, name, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        intf.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val cfg = UsbConfiguration(1, "cfg", 0x80, 50)
        cfg.setInterfaces(arrayOf(intf))
        UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0, 0, 0, "KeyProg", name, "1.00",
            arrayOf(cfg), "SN0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "SN0001" })
    }
    @Volatile
    private var usbOn = false
    /** Another app holds the programmer's USB interface, so the app's claim on it fails. */
    @Volatile
    var claimedElsewhere = false
    private val toHost = LinkedBlockingDeque<ByteArray>()

    /** Plugs the cable in (permission already granted) and sends ACTION_USB_DEVICE_ATTACHED. */
    fun attach(ctx: Context) {
        unlocked = false
        toHost.clear()
        usbOn = true
        BY_NAME[usbDevice.deviceName] = this
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbDevice, true)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
    }

    fun detach(ctx: Context) {
        usbOn = false
        toHost.addFirst(WAKE)
        BY_NAME.remove(usbDevice.deviceName)
        shadowOf(ctx.getSystemService(UsbManager::class.java)).removeUsbDevice(usbDevice)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
    }

    internal fun hostOut(b: ByteArray, off: Int, len: Int): Int {
        if (!usbOn) return -1
        toHost.add(reply(b.copyOfRange(off, off + len)))
        return len
    }

    internal fun hostIn(b: ByteArray, off: Int, len: Int, timeout: Int): Int {
        val d = toHost.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
        if (d == null || d === WAKE || !usbOn) return -1
        val n = minOf(len, d.size)
        d.copyInto(b, off, 0, n)
        if (n < d.size) toHost.addFirst(d.copyOfRange(n, d.size))
        return n
    }

    companion object {
        internal val BY_NAME = ConcurrentHashMap<String, KeyProgrammer>()
        private val WAKE = ByteArray(0)
        private val KEY = intArrayOf(0x3A, 0x7C, 0x15, 0xE2, 0x94, 0x5B, 0xC1, 0x68)
        private val SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        private val NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        private val WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun mask(f: ByteArray): ByteArray {
            for (i in 1 until f.size) f[i] = (f[i].toInt() xor KEY[i % 8] xor i).toByte()
            return f
        }

        fun encode(cmd: Int, p: ByteArray): ByteArray {
            val f = byteArrayOf(0xA5.toByte(), p.size.toByte(), cmd.toByte()) + p
            val c = crc16(f, f.size)
            return mask(f + byteArrayOf((c shr 8).toByte(), c.toByte()))
        }

        /** CRC-16/CCITT-FALSE. */
        fun crc16(b: ByteArray, n: Int): Int {
            var c = 0xFFFF
            for (i in 0 until n) {
                c = c xor ((b[i].toInt() and 0xFF) shl 8)
                repeat(8) { c = if (c and 0x8000 != 0) (c shl 1) xor 0x1021 else c shl 1 }
            }
            return c and 0xFFFF
        }

        /** CRC-8, polynomial 0x07. */
        fun crc8(b: ByteArray, n: Int): Byte {
            var c = 0
            for (i in 0 until n) {
                c = c xor (b[i].toInt() and 0xFF)
                repeat(8) { c = if (c and 0x80 != 0) (c shl 1) xor 0x07 else c shl 1 }
            }
            return c.toByte()
        }

        private fun be(p: ByteArray, from: Int, n: Int) = (from until from + n).fold(0L) { a, i -> (a shl 8) or (p[i].toLong() and 0xFF) }
    }
}
