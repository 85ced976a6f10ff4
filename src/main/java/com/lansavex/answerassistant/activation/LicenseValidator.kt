/*
 * Checks and produces offline activation codes of the form PREFIX-XXXXX-XXXXX-CC, where CC comes
 * from an HMAC-SHA256 of the ten-character body keyed by the salt. generate builds the body from
 * an HMAC of the identifier and then appends the checksum. verify splits the input, rejoins the
 * body and recomputes the checksum for comparison. Both paths share computeChecksumWithSalt and
 * one Base32Encoder, so a generated code passes verify on a validator built with the same salt.
 */
package com.lansavex.answerassistant.activation

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC 离线校验 + 激活码生成
 *
 * 激活码格式：LANSAVEX-XXXXX-XXXXX-CC
 * - 主体部分 10 位 Base32 字符
 * - 校验部分 2 位 Base32 字符 = Base32(HMAC-SHA256(盐, 主体))[:2]
 */
class LicenseValidator(private val salt: String) {

    companion object {
        const val PREFIX = "LANSAVEX"
        const val CODE_BODY_LENGTH = 10
        const val CHECKSUM_LENGTH = 2
        private val BASE32 = Base32Encoder()
    }

    /**
     * 验证激活码是否有效
     *
     * 校验逻辑：
     * 1. 前缀必须为 LANSAVEX
     * 2. 总结构必须为 LANSAVEX-XXXXX-XXXXX-CC（共 3 段短横线分隔部分）
     * 3. 提取主体部分 code（不含前缀和校验段），重新计算 HMAC 校验值，与激活码中的校验段比对
     */
    fun verify(code: String): Boolean {
        // Upper-casing makes lowercase input match the upper-case Base32 checksum, and trim drops
        // surrounding spaces.
        val normalized = code.uppercase().trim()

        // 必须以 LANSAVEX 开头
        if (!normalized.startsWith(PREFIX)) {
            return false
        }

        // 去掉前缀和后续的短横线，检查剩余部分格式为 XXXXX-XXXXX-CC
        val stripped = normalized.removePrefix(PREFIX).removePrefix("-")
        val parts = stripped.split("-")
        if (parts.size != 3) return false

        val header = parts[0]
        val trailer = parts[1]

        val codeBody = header + trailer
        val checksum = parts[2]

        // Only the joined length is checked, so the two body segments need not split as 5 and 5.
        if (codeBody.length != CODE_BODY_LENGTH) return false
        if (checksum.length != CHECKSUM_LENGTH) return false

        // 重新计算签名并比对
        val expectedChecksum = computeChecksum(codeBody)
        // The checksum comes from the first two HMAC bytes: 16 bits become 4 Base32 characters, of
        // which the first 2 (10 bits) are kept.
        return checksum == expectedChecksum
    }

    /**
     * 为给定的唯一标识符生成一个正式激活码
     *
     * 生成流程：
     * 1. HMAC-SHA256(盐, 标识符) -> 取 Base32 编码 -> 截取前 10 位作为 codeBody
     * 2. 对 codeBody 做 HMAC 并取前 2 位作为校验码
     * 3. 最终格式：LANSAVEX-codeBody前 5 位-codeBody后 5 位-校验码
     */
    fun generate(identifier: String): String {
        // The body is the first ten Base32 characters of HMAC(salt, identifier), that is the first
        // 50 bits of the 32-byte hash.
        val codeBody = deriveCodeBody(identifier)
        val checksum = computeChecksum(codeBody)
        // Splitting at index 5 relies on the body being exactly ten characters.
        return "$PREFIX-${codeBody.substring(0, 5)}-${codeBody.substring(5)}-$checksum"
    }

    /**
     * 仅用于测试：根据已知主体生成可验证的激活码
     */
    fun generateForTesting(codeBody: String, salt: String): String {
        // Hyphens and other non-alphanumerics are stripped, and at least five characters must
        // remain or substring(0, 5) throws.
        val normalized = codeBody.uppercase().replace(Regex("[^A-Z0-9]"), "")
        // The salt passed in replaces the instance salt, so the result passes verify on a
        // validator built with that salt when the body has ten characters.
        val checksum = computeChecksumWithSalt(normalized, salt)
        return "$PREFIX-${normalized.substring(0, 5)}-${normalized.substring(5)}-$checksum"
    }

    private fun deriveCodeBody(identifier: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt.toByteArray(), "HmacSHA256"))
        val hash = mac.doFinal(identifier.toByteArray())
        val raw = BASE32.encode(hash)
        return raw.replace("=", "").take(CODE_BODY_LENGTH).uppercase()
    }

    private fun computeChecksum(codeBody: String): String = computeChecksumWithSalt(codeBody, salt)

    private fun computeChecksumWithSalt(codeBody: String, saltValue: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(saltValue.toByteArray(), "HmacSHA256"))
        val hash = mac.doFinal(codeBody.toByteArray())
        // Only two hash bytes are encoded, which is enough for the two characters kept.
        val raw = BASE32.encode(hash.copyOf(2))
        return raw.replace("=", "").take(CHECKSUM_LENGTH)
    }
}
