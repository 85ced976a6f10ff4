/*
 * Holds one captured accessibility snapshot: package, event type, node count, visible text and
 * node records.
 */
package com.lansavex.answerassistant.diagnostics

data class AccessibilityNodeSnapshotRecord(
    val timestampMillis: Long,
    val sequence: Int,
    val packageName: String,
    val eventType: String,
    val nodeCount: Int,
    val visibleText: List<String>,
    val nodes: List<AccessibilityNodeRecord>,
)
