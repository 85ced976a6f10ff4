package com.lansavex.answerassistant.diagnostics

/**
 * One node of an accessibility window; boundsInScreen is "left,top,right,bottom".
 */
data class AccessibilityNodeRecord(
    val text: String?,
    val contentDescription: String?,
    val boundsInScreen: String,
)
