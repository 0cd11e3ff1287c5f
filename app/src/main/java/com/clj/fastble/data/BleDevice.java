package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned device. The USB-OTG link is stored as a BleDevice without a BluetoothDevice; it has a
 * placeholder MAC and the name "OTG".
 */
public class BleDevice {
    private final BluetoothDevice mDevice;
    private final int mRssi;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getMac() {
        return mDevice == null ? "00:00:00:00:00:00" : mDevice.getAddress();
    }

    public String getName() {
        String name = mDevice == null ? "OTG" : mDevice.getName();
        return name == null ? "" : name;
    }

    public int getRssi() {
        return mRssi;
    }
}
