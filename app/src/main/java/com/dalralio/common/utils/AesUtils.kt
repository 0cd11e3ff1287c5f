package com.dalralio.common.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** AES/ECB/PKCS5Padding with the fixed 16-byte [KEY]; encrypt gives Base64 (NO_WRAP) text, decrypt takes raw cipher bytes. */
object AesUtils {
    private val KEY = SecretKeySpec("dalralio-aes-key".toByteArray(), "AES")

    private fun cipher(mode: Int) = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, KEY) }

    fun encrypt(text: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray()), Base64.NO_WRAP)

    fun decrypt(data: ByteArray): ByteArray = cipher(Cipher.DECRYPT_MODE).doFinal(data)
}
