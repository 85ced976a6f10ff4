/*
 * Posts an activation code and a device ID as JSON to the configured endpoint on the IO dispatcher
 * and maps the reply to a Result. Success needs a JSON field ok equal to true; otherwise the
 * server's error text, or a default message, becomes the failure.
 */
package com.lansavex.answerassistant.activation

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 在线验证激活码
 */
class OnlineVerifier(private val workerUrl: String) {

    suspend fun verifyCode(code: String, deviceId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val connection = URL(workerUrl).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
            }

            val body = JSONObject()
                .put("code", code)
                .put("deviceId", deviceId)
                .toString()

            // Closing the writer through use flushes the body before responseCode is read.
            OutputStreamWriter(connection.outputStream).use { it.write(body) }

            val responseBody = if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                // Non-2xx replies are read from errorStream, which may be null; the empty object
                // then gives the default error.
                connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
            }

            val json = JSONObject(responseBody)
            val ok = json.optBoolean("ok", false)
            if (ok) {
                Result.success(Unit)
            } else {
                val err = json.optString("error", "验证失败")
                Result.failure(Exception(err))
            }
        } catch (e: Exception) {
            // Any exception, including a reply that is not valid JSON, turns into this generic
            // network message.
            Result.failure(Exception("网络验证失败，请检查网络后重试"))
        }
    }
}
