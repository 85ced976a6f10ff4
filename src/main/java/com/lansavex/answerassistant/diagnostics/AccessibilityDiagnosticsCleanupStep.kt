/*
 * Lists four diagnostics cleanup steps, from halting writes to deleting expired logs.
 */
package com.lansavex.answerassistant.diagnostics

enum class AccessibilityDiagnosticsCleanupStep {
    STOP_ACCEPTING_WRITES,
    DRAIN_PENDING_WRITES,
    DROP_PENDING_WRITES_IF_DRAIN_TIMEOUT,
    DELETE_EXPIRED_LOGS,
}
