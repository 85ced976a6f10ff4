/*
 * The two gesture kinds, TAP and DRAG.
 */
package com.lansavex.answerassistant.floating

enum class FloatingGesture {
    TAP,
    DRAG
}
