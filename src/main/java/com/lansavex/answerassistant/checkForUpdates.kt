/*
 * Runs the update check and returns its info, or null if the check fails.
 */
package com.lansavex.answerassistant

import com.lansavex.answerassistant.update.UpdateInfo

fun MainActivity.checkForUpdates(): UpdateInfo? {
    return updateChecker.check().getOrNull()
}
