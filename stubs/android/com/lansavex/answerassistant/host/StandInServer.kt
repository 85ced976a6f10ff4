// Stand-in for the app's activation and update servers, which can't be had here. It listens on
// this machine at the port of the app's own settings (R.string.activation_url, R.string.update_url).
// Activation: a POST of {code, deviceId} is always refused, for any code. Update: a GET serves the
// update file (stubs/server/update.json unless told otherwise) as it stands on disk.
package com.lansavex.answerassistant.host

import android.content.Context
import com.lansavex.answerassistant.R
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONObject

class StandInServer(context: Context, private val updateFile: File = File("stubs/server/update.json")) : AutoCloseable {
    private val activationUrl = URL(context.getString(R.string.activation_url))
    private val updateUrl = URL(context.getString(R.string.update_url))
    private val server = HttpServer.create(InetSocketAddress(activationUrl.host, activationUrl.port), 0)

    init {
        server.createContext(activationUrl.path) { exchange ->
            exchange.requestBody.readBytes()
            exchange.reply(403, JSONObject().put("ok", false).put("error", "激活码无效或已被使用").toString())
        }
        server.createContext(updateUrl.path) { exchange -> exchange.reply(200, updateFile.readText()) }
        server.start()
    }

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
    }
}
