/*
 * post captures T's full generic type through an anonymous TypeToken and passes it to call. call
 * runs each request on a cached thread pool and reads the whole body. It decodes data into T only
 * when code is 200. Every outcome is posted through one main-looper Handler.
 */
package com.jingling.common.network

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.jingling.common.helper.ToastHelper
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * The app's server: form POSTs to the base URL (the "app.server" setting), answers of the form
 * {"code":200,"msg":"","data":...}. Callbacks run on the main thread.
 */
object Api {
    val gson = Gson()
    private val io = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Read on every call, so a changed property applies to the next request.
     */
    fun baseUrl(): String = System.getProperty("app.server", "")

    inline fun <reified T> post(
        path: String,
        vararg params: Pair<String, Any?>,
        noinline fail: (String) -> Unit = { ToastHelper.showToast(it) },
        noinline ok: (T) -> Unit
    ) = call(path, params.toMap(), object : TypeToken<T>() {}.type, fail, ok)

    fun <T> call(path: String, params: Map<String, Any?>, type: Type, fail: (String) -> Unit, ok: (T) -> Unit) {
        io.execute {
            try {
                // A null value is sent as an empty string; keys are not encoded, so they must
                // already be URL-safe.
                val body = params.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v?.toString() ?: "", "UTF-8") }
                val conn = URL(baseUrl() + path).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(body.toByteArray()) }
                val json = gson.fromJson(conn.inputStream.reader().use { it.readText() }, JsonObject::class.java)
                // A missing code or msg field, an HTTP error status or a body that is not a JSON
                // object throws, and the catch reports it through fail as a network error.
                if (json["code"].asInt == 200) {
                    val data: T = gson.fromJson(json["data"], type)
                    main.post { ok(data) }
                } else {
                    main.post { fail(json["msg"].asString) }
                }
            } catch (e: Exception) {
                main.post { fail("网络错误：${e.message}") }
            }
        }
    }
}
