/*
 * Defines three recognition modes, each flagging whether it uses accessibility, OCR or both, with
 * a key for persistence. The helper functions decide when OCR capture must stop: on switching away
 * from an OCR mode, or before starting a mode without OCR.
 */
package com.lansavex.answerassistant.recognition

enum class RecognitionMode(
    val storageKey: String,
    val displayName: String,
    val usesAccessibility: Boolean,
    val usesOcr: Boolean,
) {
    ACCESSIBILITY_ONLY(
        storageKey = "accessibility_only",
        displayName = "仅无障碍",
        usesAccessibility = true,
        usesOcr = false,
    ),
    ACCESSIBILITY_WITH_OCR_FALLBACK(
        storageKey = "accessibility_with_ocr_fallback",
        displayName = "无障碍 + OCR备用",
        usesAccessibility = true,
        usesOcr = true,
    ),
    OCR_ONLY(
        storageKey = "ocr_only",
        displayName = "仅OCR",
        usesAccessibility = false,
        usesOcr = true,
    );

    fun next(): RecognitionMode {
        val values = entries
        // Wraps past the last entry, so OCR_ONLY cycles back to ACCESSIBILITY_ONLY; reordering
        // entries changes this cycle.
        return values[(values.indexOf(this) + 1) % values.size]
    }

    companion object {
        val DEFAULT = ACCESSIBILITY_ONLY

        fun fromStorageKey(value: String?): RecognitionMode {
            // A null or unrecognized key yields DEFAULT instead of failing.
            return entries.firstOrNull { it.storageKey == value } ?: DEFAULT
        }
    }
}

fun shouldStopOcrCaptureAfterModeChange(previous: RecognitionMode, next: RecognitionMode): Boolean {
    return previous.usesOcr && !next.usesOcr
}

fun shouldStopOcrCaptureBeforeModeStart(mode: RecognitionMode): Boolean {
    return !mode.usesOcr
}
