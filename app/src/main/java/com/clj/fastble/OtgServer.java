/*
 * Bridges a USB OTG device into the app's Bluetooth data flow through one shared instance. After
 * init registers a receiver, an attach broadcast either opens each already-permitted device or
 * asks for permission, and that answer comes back to the same receiver as ACTION_USB_PERMISSION.
 * Opening claims interface 0, picks the bulk endpoints, drops the Bluetooth link and starts a
 * reader thread that decrypts incoming packets, answers handshake packets and posts the rest on
 * RxBus as "BLUE_RECEIVED". The write methods send on the bulk OUT endpoint, and detach or
 * unregisterReceiver stops the reader and releases the connection.
 */
package com.clj.fastble;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.clj.fastble.baserx.RxBus;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HandleBluetoothDateUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class OtgServer {
    /**
     * Custom action used both for the permission PendingIntent and for the receiver filter, so the
     * grant result is delivered back to mUsbReceiver.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.jmd.USB_PERMISSION";
    private static OtgServer intance;
    public Context context;
    public Intent intent = new Intent();
    private boolean READ_ENABLE;
    private UsbEndpoint mBulkInPoint = null;
    private UsbEndpoint mBulkOutPoint;
    private UsbDeviceConnection mDeviceConnection;
    private UsbInterface mInterface;
    /**
     * Volatile because the reader thread checks it on every pass, while broadcast handling and
     * unregisterReceiver clear it from other threads.
     */
    public volatile boolean isRunning = false;
    /**
     * Stays true until the first decrypted packet that is not a handshake candidate; after that,
     * handshake packets are no longer intercepted.
     */
    public boolean isRefresh = true;
    private UsbDevice mUsbDevice;
    private UsbManager mUsbmanager;
    /**
     * Volatile so a running reader sees when it has been replaced and leaves its loop.
     */
    private volatile Thread mReadThread;

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot create two.
     * Every other method works through this instance's fields.
     */
    public static synchronized OtgServer getInstance() {
        if (intance == null) {
            intance = new OtgServer();
        }
        return intance;
    }

    /**
     * Must run before any other method, because registering the receiver and OpenUsbDevice both
     * use the stored context.
     */
    public void init(Context context) {
        getInstance().context = context;
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter attachedFilter = new IntentFilter();
        attachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        attachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        getInstance().context.registerReceiver(mUsbReceiver, attachedFilter);     //动态注册USB插拔广播
        //过滤授权广播
        IntentFilter permitFilter = new IntentFilter(ACTION_USB_PERMISSION);
        // The same receiver is registered twice with separate filters; Android's
        // unregisterReceiver removes both registrations in one call.
        getInstance().context.registerReceiver(mUsbReceiver, permitFilter);
    }

    /*
   * 取消广播
   * */
    public void unregisterReceiver() {
        // Cleared before closing so the reader loop ends after its current read instead of
        // starting another one.
        getInstance().isRunning = false;
        CloseDevice();
        getInstance().context.unregisterReceiver(mUsbReceiver);
    }

    /*
    * otg写数据
    * */
    public int write(final byte[] bytes) {
        // Only valid after a successful OpenUsbDevice, which sets the connection and OUT endpoint.
        // Returns the number of bytes sent, or a negative value on failure or after the 3000 ms
        // timeout.
        return getInstance().mDeviceConnection.bulkTransfer(getInstance().mBulkOutPoint, bytes, bytes.length, 3000);
    }

    public int write(byte[] data, int offset, int length) {
        // Sends a copy of the slice; for a 10-byte array, offset 2 and length 4 send bytes 2
        // through 5. An offset or length outside the array makes arraycopy throw.
        byte[] temp = new byte[length];
        System.arraycopy(data, offset, temp, 0, length);
        return write(temp);
    }

    public int write(String data) {
        // An empty string sends nothing and reports 0 bytes; any other string is encoded with the
        // platform default charset.
        if (data.length() < 1) {
            return 0;
        }
        return write(data.getBytes());
    }

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_USB_PERMISSION:
                    // Defaults to false when the extra is missing, so a missing answer is handled
                    // as a refusal.
                    boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (hasPermission) {
                        getInstance().mUsbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        if (getInstance().mUsbmanager == null) {
                            Toast.makeText(context, "您的手机不支持OTG功能", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (OpenUsbDevice(usbDevice)) {
                                //接到otg连接,断开蓝牙连接，删除蓝牙信息
                                BleManager.getInstance().disconnect();
                                // Replaces the stored Bluetooth device with an empty placeholder
                                // so the app treats OTG as the only active link.
                                BleManager.getInstance().setBleDevice(new BleDevice(null, 0, new byte[]{}, 0));

                                //otg连接成功
                                RxBus.getInstance().post("BLUE_START_SEND", true);
                            }
                        }
                    } else {
                        Toast.makeText(context, "用户未授权，读取otg设备失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    getInstance().mUsbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    if (getInstance().mUsbmanager == null) {
                        Toast.makeText(context, "您的手机不支持OTG功能", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        //检测已连接到手机的Usb设备
                        UsbDevice usbDevice;
                        // Each listed device is handled in turn; when more than one is opened, a
                        // later open replaces the connection fields held by an earlier one.
                        if (getInstance().mUsbmanager.getDeviceList() != null) {
                            HashMap<String, UsbDevice> devices = getInstance().mUsbmanager.getDeviceList();

                            Collection allDevice = devices.values();
                            java.util.Iterator i = allDevice.iterator();
                            while (i.hasNext()) {
                                usbDevice = (UsbDevice) i.next();
                                boolean isPermitted = getInstance().mUsbmanager.hasPermission(usbDevice);
                                //-------------------------------
                                // 如果已经授权，直接读取数据
                                // 否则先获取授权，再读取数据
                                //----------------------------------
                                if (isPermitted) {
                                    //判断设备是否已插入，插入打开设备
                                    if (getInstance().OpenUsbDevice(usbDevice)) {

                                        //接到otg连接,断开蓝牙连接，删除蓝牙信息
                                        BleManager.getInstance().disconnect();
                                        BleManager.getInstance().setBleDevice(new BleDevice(null, 0, new byte[]{}, 0));

                                        //otg连接成功
                                        RxBus.getInstance().post("BLUE_START_SEND", true);
                                    }
                                } else {
                                    // Request code and flags are 0; the grant or refusal arrives
                                    // later as an ACTION_USB_PERMISSION broadcast handled by the
                                    // first case.
                                    PendingIntent usbpermission = PendingIntent.getBroadcast(context, 0, new
                                            Intent(ACTION_USB_PERMISSION), 0);
                                    //获取指定设备USB访问权限的接口方法，最终会产生PERMISSION_ACTION_INTENT消息返回到IntentFilter中
                                    getInstance().mUsbmanager.requestPermission(usbDevice, usbpermission);
                                }
                            }
                        }
                        // This break sits inside the else, and the null-manager path returns
                        // before it, so neither path falls into the detach case.
                        break;
                    }
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // The extra only decides whether the unplug message is shown; teardown runs
                    // whichever device was removed.
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    getInstance().isRunning = false;
                    //otg连接断开，断开发送广播
                    RxBus.getInstance().post("BLUE_DISCONNECT_OTG", false);
                    CloseDevice();
                    if (usbDevice != null) {
                        Toast.makeText(context, "OTG设备已拔出", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };


    /**
     * Tears down any connection still held before a new device is opened, then returns the
     * device's first interface; other interfaces are not used.
     */
    private UsbInterface getUsbInterface(UsbDevice usbDevice) {
        if (getInstance().mDeviceConnection != null) {
            if (getInstance().mInterface != null) {
                getInstance().mDeviceConnection.releaseInterface(getInstance().mInterface);
                getInstance().mInterface = null;
            }
            getInstance().mDeviceConnection.close();
            getInstance().mUsbDevice = null;
            getInstance().mInterface = null;
        }
        if (usbDevice == null) {
            return null;
        }
        return usbDevice.getInterface(0);
    }

    /*
    * 打开设备并启动接收数据线程
    * */

    public synchronized boolean OpenUsbDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return false;
        }
        UsbInterface usbInterface;
        try {
            usbInterface = getUsbInterface(usbDevice);
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }

        if (usbDevice == null) {
            return false;
        }
        if (usbInterface == null) {
            return false;
        }
        /**
         * 初始化*/
        getInstance().mUsbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // openDevice gives null when the device cannot be opened, for example without permission,
        // and the open is then abandoned.
        UsbDeviceConnection usbDeviceConnection = getInstance().mUsbmanager.openDevice(usbDevice);

        if (usbDeviceConnection == null) {
            return false;
        }
        // Passing true lets Android detach a kernel driver that holds the interface. The fields
        // are stored only once the claim succeeds; a failed claim closes the new connection.
        if (usbDeviceConnection.claimInterface(usbInterface, true)) {
            getInstance().mUsbDevice = usbDevice;
            getInstance().mDeviceConnection = usbDeviceConnection;
            getInstance().mInterface = usbInterface;
        } else {
            usbDeviceConnection.close();
            return false;
        }

        if (!enumerateEndPoint(usbInterface))
            return false;

        // With a reader already running, the new connection stays stored but false is returned;
        // the existing reader reads the connection and endpoint fields on every pass, so it
        // continues on the new device.
        if (getInstance().isRunning) {
            return false;
        }
        getInstance().isRunning = true;
        getInstance().mReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread ends once isRunning is cleared or a newer reader has started, when
                // the current read returns, which can take up to 3000 ms.
                while (getInstance().isRunning && Thread.currentThread() == getInstance().mReadThread) {
                    final int MAX_USBSERIAL_SIZE = 1024;
                    byte[] buffer = new byte[MAX_USBSERIAL_SIZE];
                    // Blocks for up to 3000 ms; a timeout or error yields a count of zero or less
                    // and the loop simply reads again.
                    int temp = getInstance().mDeviceConnection.bulkTransfer(getInstance().mBulkInPoint, buffer, MAX_USBSERIAL_SIZE, 3000); //接收数据
                    if (temp > 0) {
                        byte[] realBuffer = new byte[0];
                        try {
                            // Only the bytes actually received are decrypted; for temp = 20 that
                            // is indexes 0 to 19.
                            realBuffer = HandleBluetoothDateUtils.decryptMessageBag(Arrays.copyOfRange(buffer, 0, temp));

                            if (realBuffer.length > 4) {
                                // -123 is 0x85 as a signed Java byte. While isRefresh is true, a
                                // packet with byte 2 equal to 0x85 and byte 3 equal to 0x53 is
                                // answered with a fixed payload and not posted.
                                if (getInstance().isRefresh && realBuffer[2] == -123) {
                                    if (realBuffer[3] == 0x53) {
                                        // 握手包：回复后不转发
                                        HandleBluetoothDateUtils.write((byte) 0x05, "313233343536");
                                        continue;
                                    }
                                } else {
                                    // Any packet longer than four bytes that fails the first test
                                    // clears isRefresh for good, which ends handshake handling.
                                    getInstance().isRefresh = false;
                                }
                            }
                        } catch (Exception e) {
                            // When decryption throws, realBuffer is still the empty array and is
                            // posted as such; decrypted packets of four bytes or fewer are posted
                            // without inspection.
                            e.printStackTrace();
                        }
                        RxBus.getInstance().post("BLUE_RECEIVED", realBuffer);
                    }
                }
            }
        });
        getInstance().mReadThread.start();
        return true;
    }

    /**
     * Returns true for any non-null interface, whether or not both directions were found.
     */
    private boolean enumerateEndPoint(UsbInterface usbInterface) {
        if (usbInterface == null) {
            return false;
        }
        // Only the IN endpoint is reset, so the first-IN rule picks from this interface rather
        // than keeping one from an earlier device.
        getInstance().mBulkInPoint = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint edp = usbInterface.getEndpoint(i);

            if (edp.getDirection() == UsbConstants.USB_DIR_IN) {
                // For IN, the interface's first endpoint is kept and later ones are ignored. For OUT,
                // the last one enumerated wins.
                if (getInstance().mBulkInPoint == null) {
                    getInstance().mBulkInPoint = edp;
                }
            } else if (edp.getDirection() == UsbConstants.USB_DIR_OUT) {
                getInstance().mBulkOutPoint = edp;
            }
        }
        return true;
    }

    /**
     * 终止连接
     */
    public synchronized void CloseDevice() {
        try {
            // Waits 10 ms before teardown; an interruption during the wait is ignored.
            Thread.sleep(10);
        } catch (Exception ex) {
        }
        // Releases the interface before closing the connection, the same order getUsbInterface
        // uses.
        if (getInstance().mDeviceConnection != null) {
            if (getInstance().mInterface != null) {
                getInstance().mDeviceConnection.releaseInterface(getInstance().mInterface);
                getInstance().mInterface = null;
            }
            getInstance().mDeviceConnection.close();
        }
        if (getInstance().mUsbDevice != null) {
            getInstance().mUsbDevice = null;
        }
        // With the manager cleared, the next attach or permission broadcast fetches it again from
        // the system.
        if (getInstance().mUsbmanager != null) {
            getInstance().mUsbmanager = null;
        }
        if (READ_ENABLE) {
            READ_ENABLE = false;
        }
    }
}
