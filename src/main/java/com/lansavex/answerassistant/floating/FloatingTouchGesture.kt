/*
 * Counts a touch as a tap when both movements stay strictly under clickSlop, otherwise as a drag.
 */
package com.lansavex.answerassistant.floating

fun classifyFloatingGesture(movedX: Float, movedY: Float, clickSlop: Int): FloatingGesture {
    val slop = clickSlop.toFloat()
    return if (movedX < slop && movedY < slop) FloatingGesture.TAP else FloatingGesture.DRAG
}
