package com.alreno.guard.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 平台接口: GET base + path, token 走 Bearer 头, 返回 JSON body. 非 2xx 抛异常, 由调用方捕获. */
object ApiClient {
    /** 平台地址, 默认指向本机. */
    @Volatile var base: String = "http://127.0.0.1:8080"

    fun get(path: String, token: String): JSONObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 15_000
            c.setRequestProperty("Authorization", "Bearer $token")
            val code = c.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $path")
            return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
    }
}
