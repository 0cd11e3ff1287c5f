package com.clj.fastble.jni;

/**
 * Checksums of the device protocol, in Java (the native library is not part of the tree).
 * crc16Calc: CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, no reflection, no final XOR; "123456789" gives 29B1).
 * crc8Calc: CRC-8 (poly 0x07, init 0x00, no reflection, no final XOR; "123456789" gives F4).
 */
public class AesCrcCalculate {

    /** Writes the CRC of in[0, len) into out, high byte first. */
    public static void crc16Calc(byte[] in, byte[] out, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (in[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        out[0] = (byte) (crc >> 8);
        out[1] = (byte) crc;
    }

    public static byte crc8Calc(byte[] in, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= in[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
        }
        return (byte) crc;
    }
}
