/*
 * Encodes bytes as unpadded Base32 by mapping each five-bit group of the bit string to one
 * alphabet character.
 */
package com.lansavex.answerassistant.activation

/**
 * 简版 Base32 编码器（仅用于激活码生成）
 */
internal class Base32Encoder {

    private val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun encode(data: ByteArray): String {
        // Setting bit 8 and dropping the first digit keeps leading zeros, so each byte gives
        // exactly eight binary digits.
        val binary = data.joinToString("") { byte ->
            ((byte.toInt() and 0xFF) or 0x100).toString(2).substring(1)
        }

        return binary.chunked(5).joinToString("") { chunk ->
            val value = chunk.padEnd(5, '0').toInt(2)
            alphabet[value].toString()
        }
    }
}
