/*
 * JVM unit tests for the BLE frame codec and number helpers of HandleBluetoothDateUtils, and for
 * the native CRC routines in AesCrcCalculate.
 */
package com.clj.fastble

import com.clj.fastble.jni.AesCrcCalculate
import com.clj.fastble.utils.HandleBluetoothDateUtils as H
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ProtocolTest {

    /** A5 | N | cmd | payload | CRC-16 big-endian, masked after the header byte; damage is detected. */
    @Test
    fun framesRoundTripAndRejectDamage() {
        val payload = H.stringToByte("0102000001F4")
        // Command 0x02 with 6 payload bytes: header, length and command (3) + 6 + CRC (2) = 11
        // bytes.
        val wire = H.encryptMessageBag(0x02, payload)
        assertEquals(11, wire.size)
        assertEquals(0xA5.toByte(), wire[0])
        // On the wire the payload bytes must differ from the plain ones.
        assertFalse(wire.copyOfRange(3, 9).contentEquals(payload))
        val plain = H.decryptMessageBag(wire)
        assertEquals("A506020102000001F4", H.getHexStrings(plain.copyOfRange(0, 9)))
        val crc = ByteArray(2)
        AesCrcCalculate.crc16Calc(plain, crc, 9)
        assertArrayEquals(crc, plain.copyOfRange(9, 11))
        // Flipping one bit of a masked payload byte must fail the CRC check; a frame cut to 10
        // bytes must fail as malformed.
        wire[5] = (wire[5].toInt() xor 1).toByte()
        assertEquals("bad CRC", runCatching { H.decryptMessageBag(wire) }.exceptionOrNull()?.message)
        assertEquals("bad frame", runCatching { H.decryptMessageBag(wire.copyOf(10)) }.exceptionOrNull()?.message)
    }

    @Test
    fun crcCheckValues() {
        val check = "123456789".toByteArray()
        val out = ByteArray(2)
        AesCrcCalculate.crc16Calc(check, out, check.size)
        // These are the standard check values for "123456789", which fix the polynomial and
        // initial value of both CRCs.
        assertEquals("29B1", H.getHexStrings(out))
        assertEquals(0xF4.toByte(), AesCrcCalculate.crc8Calc(check, check.size))
    }

    /** Numbers are unsigned big-endian, as in the 433.92 MHz / 1180 header of the DOOYA2 table. */
    @Test
    fun numberConversions() {
        // 0x19DD1800 = 433,920,000 (433.92 MHz in Hz) and 0x049C = 1180.
        assertEquals(433_920_000L, H.getLongBy4Bytes(H.stringToByte("19DD1800")))
        // 4,026,531,841 does not fit in an Int, so this pins unsigned handling.
        assertEquals("F0000001", H.getHexStrings(H.get4HexbyLong(4_026_531_841L)))
        assertEquals(1180, H.getIntBy2Bytes(H.stringToByte("049c")))
        assertEquals("FFFE", H.getHexStrings(H.get2HexbyInt(65534)))
        assertEquals("0A", H.getHexStrings(10.toByte()))
        assertEquals("101F", H.getHexSingleStrings(H.stringToByte("0100010F")))
        // Every four bits give one hex digit: 0001 0011 0101 0111 becomes 1357; below, 0x0A xor
        // 0x04 xor 0x06 = 0x08.
        assertEquals("1357", H.trans2StrToHex("0001001101010111"))
        assertEquals(0x08.toByte(), H.calXor(H.stringToByte("0A0406")))
        assertEquals("1101 00010203", H.getHT12Value(H.stringToByte("010100010000000100020003")))
        // SHARP as ChipEdit builds it: reversed key bits, then the reversed 2-bit remote digits
        val sharp = H.reverseString("10110010") + H.reverseString("000110110001101100011011")
        assertEquals("10110010 012301230123", H.getSharpValue(H.stringToByte(H.trans2StrToHex(sharp))))
    }
}
