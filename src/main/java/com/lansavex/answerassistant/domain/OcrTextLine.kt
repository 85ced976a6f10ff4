/*
 * One recognized line with its box; the centers use integer division, so odd sums round down.
 */
package com.lansavex.answerassistant.domain

data class OcrTextLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    val centerX: Int get() = (left + right) / 2
    val centerY: Int get() = (top + bottom) / 2
}
