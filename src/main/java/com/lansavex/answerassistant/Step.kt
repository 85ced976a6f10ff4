/*
 * Immutable value holding two strings, title and desc, with an integer imageRes.
 */
package com.lansavex.answerassistant

data class Step(val title: String, val desc: String, val imageRes: Int)
