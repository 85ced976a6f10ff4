/*
 * Holds parsed update metadata and decides, from the running version code, whether to offer an
 * update and whether it is forced.
 */
package com.lansavex.answerassistant.update

data class UpdateInfo(
    val enabled: Boolean,
    val latestVersionCode: Long,
    val latestVersionName: String,
    val minSupportedVersionCode: Long,
    val mandatory: Boolean,
    val title: String,
    val releaseNotes: List<String>,
    val downloadUrl: String,
    val publishedAt: String,
) {
    fun shouldPrompt(currentVersionCode: Long): Boolean {
        // All three conditions must hold, so latest 12 against current 11 with an http link gives
        // false.
        return enabled && latestVersionCode > currentVersionCode && downloadUrl.startsWith("https://")
    }

    fun isForcedUpdate(currentVersionCode: Long): Boolean {
        // With a minimum of 10 and a current code of 9 this returns true even when mandatory is
        // false.
        return mandatory || minSupportedVersionCode > currentVersionCode
    }

    fun isStronglyRecommended(currentVersionCode: Long): Boolean = isForcedUpdate(currentVersionCode)
}
