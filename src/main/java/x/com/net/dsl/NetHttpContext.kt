/*
 * Carries one request's settings for the DSL calls: a method fixed by each subclass, the URL, JSON
 * body, params, headers and the async callbacks. buildRequest passes everything except the
 * callbacks to NetHttp.buildRequest.
 */
package x.com.net.dsl

import java.io.IOException
import okhttp3.Request
import okhttp3.Response
import x.com.net.NetHttp

/**
 * DSL请求参数，与sendRequest的参数相同；GET忽略bodyJson
 */
open class NetHttpContext(private val method: String) {
    var url: String = ""
    var bodyJson: String? = ""
    var params: Map<*, *>? = null
    var headers: Map<*, *>? = null

    /**
     * 异步请求成功回调，在UI线程执行
     */
    var response: (Response) -> Unit = {}

    /**
     * 异步请求失败回调，在UI线程执行
     */
    var exception: (IOException) -> Unit = {}

    /**
     * Reads the fields at call time, so it must run after they are set.
     */
    fun buildRequest(): Request = NetHttp.buildRequest(method, url, bodyJson, params, headers)
}

/**
 * Each subclass only chooses the HTTP method.
 */
class NetHttpGetContext : NetHttpContext("GET")

class NetHttpPostContext : NetHttpContext("POST")

class NetHttpPutContext : NetHttpContext("PUT")

class NetHttpDeleteContext : NetHttpContext("DELETE")

class NetHttpPatchContext : NetHttpContext("PATCH")
