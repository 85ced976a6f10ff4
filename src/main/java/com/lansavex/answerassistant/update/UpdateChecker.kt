/*
 * Fetches update metadata with an HTTP GET and parses the JSON body into an UpdateInfo. check
 * wraps every failure in a failed Result instead of throwing, including a bad URL, a timeout, a
 * non-2xx status or a body that is not a JSON object. parseUpdateInfo can also be called on its
 * own with a JSON string.
 */
package com.lansavex.answerassistant.update

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class UpdateChecker(
    private val updateUrl: String,
) {
    fun check(): Result<UpdateInfo> = runCatching {
        val connection = (URL(updateUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Both timeouts are in milliseconds, so a stalled connect or read fails the check
            // after about five seconds each.
            connectTimeout = 5000
            readTimeout = 5000
            setRequestProperty("Accept", "application/json")
        }

        val code = connection.responseCode
        // A non-2xx response fails; its body is not read as update info.
        val raw = (if (code in 200..299) connection.inputStream else null)
            ?: error("更新检查失败")
        val text = raw.bufferedReader().use { it.readText() }
        parseUpdateInfo(text)
    }

    companion object {
        /**
         * Fields are read with opt accessors, so a missing key falls back to false, 0 or an empty
         * string rather than failing; only a body that is not a JSON object throws.
         */
        fun parseUpdateInfo(json: String): UpdateInfo {
            val root = JSONObject(json)
            val notesArray = root.optJSONArray("releaseNotes")
            val notes = buildList {
                if (notesArray != null) {
                    for (index in 0 until notesArray.length()) {
                        // Entries are trimmed and blank ones dropped, so [" a ", "", " "] becomes
                        // ["a"].
                        val item = notesArray.optString(index).trim()
                        if (item.isNotBlank()) add(item)
                    }
                }
            }

            return UpdateInfo(
                enabled = root.optBoolean("enabled", false),
                latestVersionCode = root.optLong("latestVersionCode", 0L),
                latestVersionName = root.optString("latestVersionName"),
                minSupportedVersionCode = root.optLong("minSupportedVersionCode", 0L),
                mandatory = root.optBoolean("mandatory", false),
                title = root.optString("title", "发现新版本").ifBlank { "发现新版本" },
                releaseNotes = notes,
                downloadUrl = root.optString("downloadUrl").trim(),
                publishedAt = root.optString("publishedAt"),
            )
        }
    }
}
