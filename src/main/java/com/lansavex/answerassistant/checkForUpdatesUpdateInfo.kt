package com.lansavex.answerassistant

import com.lansavex.answerassistant.update.UpdateInfo

/**
 * Any failure from the check is swallowed and returned as null.
 */
fun MainActivity.checkForUpdatesUpdateInfo(): UpdateInfo? {
    return updateChecker.check().getOrNull()
}
