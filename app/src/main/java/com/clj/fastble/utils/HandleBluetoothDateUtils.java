package com.clj.fastble.utils;

import com.clj.fastble.BleManager;
import com.clj.fastble.OtgServer;
import com.clj.fastble.jni.AesCrcCalculate;

import java.util.Arrays;

/**
 * Byte helpers (numbers big-endian, unsigned) and the key-programmer protocol.
 * <p>
 * Plain frame: A5 | N | CMD | N payload bytes | CRC-16 (AesCrcCalculate.crc16Calc over all bytes
 * before it, high byte first). On the wire every byte after the A5 is XORed with
 * KEY[i % 8] ^ i (i = index in the frame). One frame per BLE write/notification or USB transfer.
 * Device answers carry CMD | 0x80. Commands (app -> device):
 * 01 read ID and info -> 81: ID (8 bytes, devid) + info (64 bytes, devInfo: [0] key style,
 *    [1] key page, [2..5] key type per slot (FF = empty), [6] slot in use, [7..8] voltage in mV,
 *    [52] 00 = supported).
 * 02 begin write: kind, slot (kind 1: 0 = whole key, 1-4), size (4) [+ 8-byte pairing code] -> 82:
 *    status. Kinds: 1 key file, 2 remote data, 3 copy, 4 settings block, 5 key ID, 6 copy-remote
 *    (HCS) data.
 * 03 data: offset (4) + up to 128 bytes -> 83: status.
 * 04 end: CRC-16 of all data -> 84: status. Status: 00 ok, 01 CRC error, 02 refused.
 * 05 password "123456" (the answer to the device's 85 53 handshake) -> 85 00.
 * 06 read the 32-byte settings block -> 86: block.   07 read key: slot -> 87: slot + key code.
 * Device -> app: 85 53 handshake (sent while locked), 88 copier capture (type + data +
 * XOR of A5, N, type and data),
 * FE frame rejected (bad CRC).
 */
public class HandleBluetoothDateUtils {
    public static String devid = "0000000000000000";
    private static final byte[] KEY = {0x3A, 0x7C, 0x15, (byte) 0xE2, (byte) 0x94, 0x5B, (byte) 0xC1, 0x68};

    public static void write(byte cmd, String hex) {
        write(cmd, stringToByte(hex));
    }

    /** Sends one protected frame over USB-OTG while it runs, else over BLE. */
    public static void write(byte cmd, byte[] payload) {
        byte[] bag = encryptMessageBag(cmd, payload);
        if (OtgServer.getInstance().isRunning) {
            OtgServer.getInstance().write(bag);
        } else {
            BleManager.getInstance().write(bag);
        }
    }

    public static byte[] encryptMessageBag(byte cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0xA5;
        f[1] = (byte) payload.length;
        f[2] = cmd;
        System.arraycopy(payload, 0, f, 3, payload.length);
        byte[] crc = new byte[2];
        AesCrcCalculate.crc16Calc(f, crc, f.length - 2);
        f[f.length - 2] = crc[0];
        f[f.length - 1] = crc[1];
        return xor(f);
    }

    /** Returns the plain frame; throws on a bad header, length or CRC. */
    public static byte[] decryptMessageBag(byte[] raw) {
        byte[] f = xor(raw.clone());
        if (f.length < 5 || f[0] != (byte) 0xA5 || (f[1] & 0xFF) + 5 != f.length) {
            throw new IllegalArgumentException("bad frame");
        }
        byte[] crc = new byte[2];
        AesCrcCalculate.crc16Calc(f, crc, f.length - 2);
        if (crc[0] != f[f.length - 2] || crc[1] != f[f.length - 1]) {
            throw new IllegalArgumentException("bad CRC");
        }
        return f;
    }

    private static byte[] xor(byte[] f) {
        for (int i = 1; i < f.length; i++) {
            f[i] ^= KEY[i % 8] ^ i;
        }
        return f;
    }

    public static String getHexStrings(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static String getHexStrings(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(getHexStrings(x));
        return s.toString();
    }

    public static String getHexString(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(getHexStrings(x)).append(' ');
        return s.toString().trim();
    }

    public static String getHexTowStrings(byte[] b) {
        return getHexString(b);
    }

    /** One hex digit (the low nibble) per byte. */
    public static String getHexSingleStrings(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(Character.toUpperCase(Character.forDigit(x & 0x0F, 16)));
        return s.toString();
    }

    /** HT12X slot: 4 key digits, space, 8 address digits. */
    public static String getHT12Value(byte[] b) {
        return getHexSingleStrings(Arrays.copyOfRange(b, 0, 4)) + " " + getHexSingleStrings(Arrays.copyOfRange(b, 4, 12));
    }

    /** SHARP slot (32 bits = reversed 8 key bits + reversed 2-bit remote digits): key bits, space, 12 digits. */
    public static String getSharpValue(byte[] b) {
        StringBuilder bits = new StringBuilder();
        for (byte x : b) bits.append(String.format("%8s", Integer.toBinaryString(x & 0xFF)).replace(' ', '0'));
        String key = reverseString(bits.substring(0, 8));
        String remote = reverseString(bits.substring(8));
        StringBuilder s = new StringBuilder(key).append(' ');
        for (int i = 0; i + 1 < remote.length(); i += 2) s.append(Integer.parseInt(remote.substring(i, i + 2), 2));
        return s.toString();
    }

    public static long getLongBy4Bytes(byte[] b) {
        return ((long) (b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static byte[] get4HexbyLong(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static int getIntBy2Bytes(byte[] b) {
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    public static byte[] get2HexbyInt(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static byte[] stringToByte(String hex) {
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) (Character.digit(hex.charAt(2 * i), 16) << 4 | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return r;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] reverseBytes(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }

    public static String reverseString(String s) {
        return new StringBuilder(s).reverse().toString();
    }

    /** Binary digits to hex, 4 bits per hex digit, most significant first. */
    public static String trans2StrToHex(String bin) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bin.length(); i += 4) {
            s.append(Character.toUpperCase(Character.forDigit(Integer.parseInt(bin.substring(i, Math.min(i + 4, bin.length())), 2), 16)));
        }
        return s.toString();
    }

    public static byte calXor(byte[] b) {
        byte r = 0;
        for (byte x : b) r ^= x;
        return r;
    }
}
