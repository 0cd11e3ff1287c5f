/*
 * Keeps one BLE link at a time in a singleton. scan reports each address once per scan. connect
 * stops any scan and drops the old link, then moves through connection, service discovery,
 * enabling notifications and an MTU request; only after the MTU step does the link count as ready.
 * Every GATT step except incoming notifications is posted to the main looper and ignored unless
 * its gatt is still the current field. gatt, writeChar, ready, pending and bleDevice are set along
 * that chain and cleared by disconnect or linkDown.
 */
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.baserx.RxBus;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HandleBluetoothDateUtils;
import com.dalralio.common.base.BaseApplication;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * BLE link to the key programmer: service FFF0, the app writes frames to FFF2 and receives the
 * device's frames as notifications on FFF1. Like OtgServer it posts each received frame, decrypted,
 * as BLUE_RECEIVED and a ready link as BLUE_START_SEND; a lost link posts BLUE_DISCONNECT and a
 * failed connect BLUE_FAIL_CONNECT.
 */
public class BleManager {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the device send FFF1 notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface BleScanCallback {
        void onScanning(BleDevice device);
    }

    public interface BleGattCallback {
        void onConnectSuccess(BleDevice device);

        void onConnectFail(BleDevice device);
    }

    private static BleManager instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks in cancelScan can find and cancel the
     * pending scan timeout.
     */
    private final Runnable stopScan = this::cancelScan;
    private ScanCallback scanCallback;
    private BleDevice bleDevice;
    /**
     * The device being connected; bleDevice takes its value only when the link becomes ready, so a
     * failed attempt leaves the previous bleDevice as it was.
     */
    private BleDevice pending;
    private BleGattCallback connectCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    /**
     * True only from onMtuChanged until teardown; linkDown uses it to tell a lost link from a
     * failed connect.
     */
    private boolean ready;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) BaseApplication.Companion.App().getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    /** Scans for 10 s and reports each device once; false when Bluetooth is off. */
    public boolean scan(final BleScanCallback callback) {
        // Stops any earlier scan and its timer first, so two scans never run together.
        cancelScan();
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) {
            return false;
        }
        // A new set for each scan, so a device seen in an earlier scan is reported again.
        final Set<String> seen = new HashSet<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult r) {
                if (seen.add(r.getDevice().getAddress())) {
                    callback.onScanning(new BleDevice(r.getDevice(), r.getRssi(),
                            r.getScanRecord() == null ? new byte[0] : r.getScanRecord().getBytes(), r.getTimestampNanos()));
                }
            }
        };
        a.getBluetoothLeScanner().startScan(scanCallback);
        main.postDelayed(stopScan, 10000);
        return true;
    }

    public void cancelScan() {
        main.removeCallbacks(stopScan);
        BluetoothAdapter a = adapter();
        if (scanCallback != null && a != null && a.isEnabled()) {
            a.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        cancelScan();
        // Replaces gatt, so late callbacks from the old connection fail the g != gatt checks
        // below.
        disconnect();
        pending = device;
        connectCallback = callback;
        // The single gattCallback serves every connection; the identity checks against gatt keep
        // only the current one.
        gatt = device.getDevice().connectGatt(BaseApplication.Companion.App(), false, gattCallback);
    }

    /** True while OTG runs, or while this device's BLE link is ready. */
    public boolean isConnected(BleDevice device) {
        // A running OTG link counts as connected for any argument, even null; otherwise devices
        // are matched by MAC with bleDevice.
        return OtgServer.getInstance().isRunning || (ready && device != null && device.getDevice() != null
                && bleDevice != null && device.getMac().equals(bleDevice.getMac()));
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice device) {
        bleDevice = device;
    }

    /**
     * Does nothing until onServicesDiscovered has set writeChar. The boolean from
     * writeCharacteristic is ignored, so a rejected write is not reported.
     */
    public void write(byte[] data) {
        if (gatt != null && writeChar != null) {
            writeChar.setValue(data);
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.writeCharacteristic(writeChar);
        }
    }

    /** Drops the BLE link without posting BLUE_DISCONNECT. */
    public void disconnect() {
        // Fields are cleared before g.disconnect, so any callback that follows fails g != gatt,
        // and neither linkDown nor BLUE_DISCONNECT runs.
        BluetoothGatt g = gatt;
        gatt = null;
        writeChar = null;
        ready = false;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    public void disconnectAllDevice() {
        disconnect();
    }

    public void destroy() {
        cancelScan();
        disconnect();
    }

    /**
     * For a link that was ready, posts BLUE_DISCONNECT with bleDevice. Otherwise it reports the
     * pending device through onConnectFail and BLUE_FAIL_CONNECT with its MAC. bleDevice is kept
     * in both cases.
     */
    private void linkDown(BluetoothGatt g) {
        g.close();
        gatt = null;
        writeChar = null;
        if (ready) {
            ready = false;
            RxBus.getInstance().post("BLUE_DISCONNECT", bleDevice);
        } else {
            if (connectCallback != null) {
                connectCallback.onConnectFail(pending);
            }
            RxBus.getInstance().post("BLUE_FAIL_CONNECT", pending.getMac());
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Moves each step onto the main looper, so it runs in order with the other posted
            // steps.
            main.post(() -> {
                if (g != gatt) return;
                // Any failed status or any state other than connected ends the link, whether it
                // was ready or still connecting.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else {
                    linkDown(g);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (g != gatt) return;
                BluetoothGattService s = g.getService(SERVICE);
                BluetoothGattCharacteristic n = s == null ? null : s.getCharacteristic(NOTIFY);
                writeChar = s == null ? null : s.getCharacteristic(WRITE);
                // The service must have both characteristics and accept local notification.
                // g.disconnect is called here because linkDown only closes.
                if (n == null || writeChar == null || !g.setCharacteristicNotification(n, true)) {
                    g.disconnect();
                    linkDown(g);
                    return;
                }
                BluetoothGattDescriptor d = n.getDescriptor(CCCD);
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(d);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> {
                // The MTU request waits for the descriptor write, because the steps of the chain
                // are issued one at a time. The write's status is not checked.
                if (g == gatt) g.requestMtu(247);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> {
                // A repeated onMtuChanged does nothing once ready is set. The MTU status is not
                // checked, so even a failed request completes the connect.
                if (g != gatt || ready) return;
                ready = true;
                bleDevice = pending;
                if (connectCallback != null) {
                    connectCallback.onConnectSuccess(bleDevice);
                }
                RxBus.getInstance().post("BLUE_START_SEND", true);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Runs on the callback's own thread, without the gatt check. If decryptMessageBag
            // throws on a bad header, length or CRC, an empty array is posted instead.
            byte[] frame = new byte[0];
            try {
                frame = HandleBluetoothDateUtils.decryptMessageBag(c.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            RxBus.getInstance().post("BLUE_RECEIVED", frame);
        }
    };
}
