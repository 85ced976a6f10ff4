/*
 * Checks that LicenseValidator accepts codes it generates, even trimmed and in any letter case. It
 * must refuse codes with a changed checksum, prefix or separators, and codes made with another
 * salt.
 */
package com.lansavex.answerassistant.activation

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseValidatorTest {
    private val validator = LicenseValidator("salt-of-this-test")

    @Test
    fun aGeneratedCodeIsAcceptedAndAlteredCodesAreRefused() {
        val code = validator.generate("device-42")
        assertTrue(code.matches(Regex("LANSAVEX-[A-Z2-7]{5}-[A-Z2-7]{5}-[A-Z2-7]{2}")))
        assertTrue(validator.verify(code))
        assertTrue(validator.verify(" ${code.lowercase()} "))

        val checksum = code.takeLast(2)
        // Swaps the two-character checksum for a value that surely differs: AB if it was already
        // AA.
        assertFalse(validator.verify(code.dropLast(2) + if (checksum == "AA") "AB" else "AA"))
        assertFalse(validator.verify(code.replace("LANSAVEX", "LANSAVEY")))
        assertFalse(validator.verify(code.replaceFirst("-", "").replaceFirst("-", "")))
        assertFalse(LicenseValidator("another-salt").verify(code))
    }
}
