/*
 * Carries recognized text plus optional line and element lists, each empty by default.
 */
package com.lansavex.answerassistant.ocr

import com.lansavex.answerassistant.domain.OcrTextLine

data class OcrResult(
    val text: String,
    val lines: List<OcrTextLine> = emptyList(),
    val elements: List<OcrTextLine> = emptyList(),
)
