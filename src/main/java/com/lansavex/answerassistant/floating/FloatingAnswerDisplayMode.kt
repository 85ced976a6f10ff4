/*
 * Chooses between condensed and full answer text.
 */
package com.lansavex.answerassistant.floating

enum class FloatingAnswerDisplayMode {
    COMPACT,
    DETAILED
}
