/*
 * Names the two service lifecycle events: connected and destroyed.
 */
package com.lansavex.answerassistant.diagnostics

enum class AccessibilityServiceLifecycleEvent {
    SERVICE_CONNECTED,
    SERVICE_DESTROYED,
}
