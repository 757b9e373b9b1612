/*
 * Sends HTTP requests through one shared OkHttpClient, either from plain arguments via sendRequest
 * or from the DSL context objects. Every path builds a Request and hands it to realCall. For
 * sendRequest the Request comes from buildRequest; for the DSL it comes from each context's own
 * buildRequest. realCall creates the client on first use. It then runs the call synchronously when
 * there is no callback, or enqueues it and posts the outcome to the UI thread. canConnGoogle does
 * not use the shared client; it builds its own short-timeout client.
 */
package x.com.net

import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import x.com.dlog.DLog
import x.com.net.dsl.NetHttpDeleteContext
import x.com.net.dsl.NetHttpGetContext
import x.com.net.dsl.NetHttpPatchContext
import x.com.net.dsl.NetHttpPostContext
import x.com.net.dsl.NetHttpPutContext
import x.com.net.interceptor.LoggingInterceptor
import x.com.net.listener.NetCallback
import x.com.net.util.NetThread

object NetHttp {
    /**
     * The address probed by canConnGoogle; being a var, it can be reassigned before probing.
     */
    @JvmField
    var GOOGLE = "https://www.google.com"
    @JvmField
    val JSON = "application/json; charset=utf-8".toMediaType()
    @JvmField
    val FORM = "application/x-www-form-urlencoded".toMediaType()

    /**
     * Read only when the shared client is first built, so changing it later does not affect an
     * existing client.
     */
    @JvmField
    var connectTimeout: Long = 30 //单位s

    /**
     * Assigned by getDefaultClient on the first realCall; release reads it directly and throws if
     * no call has been made yet.
     */
    lateinit var client: OkHttpClient

    /**
     * 获取默认的OkHttpClient
     * */
    private fun getDefaultClient(time: Long = connectTimeout) {
        // Replaces any previous client with one that logs through LoggingInterceptor and uses
        // connectTimeout in seconds.
        client = OkHttpClient().newBuilder().apply {
            addInterceptor(LoggingInterceptor())
            connectTimeout(connectTimeout, TimeUnit.SECONDS)
        }.build()
    }

    /**
     * 通用网络请求，callBack为空时同步执行
     * */
    @JvmStatic
    fun sendRequest(
        methods: String,
        url: String,
        bodyJson: String? = "",
        params: Map<*, *>? = null,
        headers: Map<*, *>? = null,
        callBack: NetCallback? = null
    ): Response? {
        // Returns a Response only for synchronous calls; with a callBack it returns null at once
        // and the result arrives through the callback.
        return realCall(buildRequest(methods, url, bodyJson, params, headers), callBack)
    }

    /**
     * Builds the request for sendRequest and for the DSL contexts.
     */
    internal fun buildRequest(
        methods: String,
        url: String,
        bodyJson: String?,
        params: Map<*, *>?,
        headers: Map<*, *>?
    ): Request {
        // Each header key and value is converted with toString; headers stay in place when the GET
        // branch later swaps the URL.
        val request = Request.Builder().url(url).apply {
            headers?.forEach {
                addHeader(it.key.toString(), it.value.toString())
            }
        }
        when (methods) {
            "GET" -> {
                params?.let { queryParams ->
                    url.toHttpUrl()
                        .newBuilder()
                        .apply {
                            queryParams.forEach {
                                addEncodedQueryParameter(it.key.toString(), it.value.toString())
                            }
                        }
                        .build().run {
                            request.url(this)
                        }
                }
            }

            "POST",
            "PUT",
            "PATCH",
            "DELETE" -> {
                // bodyJson becomes a JSON body; when params is non-null too, the form body set
                // next replaces it. With the default bodyJson "" and no params, an empty JSON body
                // is sent.
                bodyJson?.let { request.method(methods, it.toRequestBody(JSON)) }
                params?.let { bodyParams ->
                    FormBody.Builder().apply {
                        bodyParams.forEach {
                            add(it.key.toString(), it.value.toString())
                        }
                        request.method(methods, build())
                    }
                }
            }

            else -> {}
        }
        // Any other method string leaves the builder at OkHttp's default GET, with params and
        // bodyJson unused.
        return request.build()
    }

    /**
     * 执行同步调用或者异步调用
     * */
    private fun realCall(request: Request, callBack: NetCallback? = null): Response? {
        // Lazily builds the shared client so callers need no setup step.
        if(!::client.isInitialized){
            getDefaultClient(connectTimeout)
        }
        if (callBack != null) {
            // OkHttp calls back on its worker thread. Both outcomes are moved to the UI thread
            // before reaching the caller's NetCallback. The body is read here first, so the UI
            // thread never reads from the socket; a failure while reading goes to onFailure.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    NetThread.runOnUiThread { callBack.onFailure(e) }
                }

                override fun onResponse(call: Call, response: Response) {
                    val read = try {
                        // bytes() reads the whole body and closes the original, and the copy is
                        // put into a new Response.
                        response.newBuilder().body(response.body?.let { it.bytes().toResponseBody(it.contentType()) }).build()
                    } catch (e: IOException) {
                        // A failure while reading goes to the same onFailure, so the callback sees
                        // exactly one outcome.
                        return onFailure(call, e)
                    }
                    NetThread.runOnUiThread { callBack.onResponse(read) }
                }
            })
            return null
        }
        // A synchronous call on the UI thread is only logged and sends nothing. Both that case and
        // any exception from execute return null, so null does not tell them apart.
        return if (NetThread.isRunInUIThread()) {
            DLog.showLog("请在子线程中执行网络请求！！！")
            null
        } else {
            runCatching {
                client.newCall(request).execute()
            }.getOrNull()
        }
    }

    /**
     * 取消队列中等待执行的请求
     * */
    @JvmStatic
    fun release() {
        // Cancels only calls still waiting in the dispatcher queue; running calls and synchronous
        // calls are untouched.
        client.dispatcher.queuedCalls().forEach {
            it.cancel()
        }
    }

    /**
     * 检测能否访问Google，超时2s
     * */
    @JvmStatic
    fun canConnGoogle(): Boolean {
        // Built fresh on each probe, with a 2-second connect timeout and no logging interceptor.
        val client = OkHttpClient().newBuilder().apply {
            connectTimeout(2L, TimeUnit.SECONDS)
        }.build()
        val requestBuilder = Request.Builder().url(GOOGLE)
        // Unlike realCall, this check only logs; the request is still executed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DLog.e("请在子线程中执行网络请求！！！")
        }
        runCatching {
            client.newCall(requestBuilder.build()).execute()
        }.onSuccess {
            // use closes the response; true only for a successful status, while exceptions and
            // other statuses fall through to false.
            return it.use { response -> response.isSuccessful }
        }
        return false
    }

    /**
     * The caller's lambda fills the context before the request is built; the call is synchronous,
     * so it returns null on the UI thread or on failure.
     */
    fun get(param: (NetHttpGetContext) -> Unit): Response? {
        return NetHttpGetContext().let { getContext ->
            param(getContext)
            realCall(getContext.buildRequest(), null)
        }
    }

    /**
     * Bridges the callback to the context's exception and response handlers, which run on the UI
     * thread.
     */
    fun asyncGet(param: (NetHttpGetContext) -> Unit) {
        NetHttpGetContext().let { getContext ->
            param(getContext)
            realCall(getContext.buildRequest(), object : NetCallback {
                override fun onFailure(e: IOException) {
                    getContext.exception(e)
                }

                override fun onResponse(response: Response) {
                    getContext.response(response)
                }
            })
        }
    }

    /**
     * Same synchronous flow as get, using a POST context.
     */
    fun post(param: (NetHttpPostContext) -> Unit): Response? {
        return NetHttpPostContext().let { postContext ->
            param(postContext)
            realCall(postContext.buildRequest(), null)
        }
    }

    /**
     * Same asynchronous bridge as asyncGet, using a POST context.
     */
    fun asyncPost(param: (NetHttpPostContext) -> Unit) {
        NetHttpPostContext().let { postContext ->
            param(postContext)
            realCall(postContext.buildRequest(), object : NetCallback {
                override fun onFailure(e: IOException) {
                    postContext.exception(e)
                }

                override fun onResponse(response: Response) {
                    postContext.response(response)
                }
            })
        }
    }

    /**
     * Same synchronous flow as get, using a PUT context.
     */
    fun put(param: (NetHttpPutContext) -> Unit): Response? {
        return NetHttpPutContext().let { putContext ->
            param(putContext)
            realCall(putContext.buildRequest(), null)
        }
    }

    /**
     * Same asynchronous bridge as asyncGet, using a PUT context.
     */
    fun asyncPut(param: (NetHttpPutContext) -> Unit) {
        NetHttpPutContext().let { putContext ->
            param(putContext)
            realCall(putContext.buildRequest(), object : NetCallback {
                override fun onFailure(e: IOException) {
                    putContext.exception(e)
                }

                override fun onResponse(response: Response) {
                    putContext.response(response)
                }
            })
        }
    }

    /**
     * Same synchronous flow as get, using a DELETE context.
     */
    fun delete(param: (NetHttpDeleteContext) -> Unit): Response? {
        return NetHttpDeleteContext().let { deleteContext ->
            param(deleteContext)
            realCall(deleteContext.buildRequest(), null)
        }
    }

    /**
     * Same asynchronous bridge as asyncGet, using a DELETE context.
     */
    fun asyncDelete(param: (NetHttpDeleteContext) -> Unit) {
        NetHttpDeleteContext().let { deleteContext ->
            param(deleteContext)
            realCall(deleteContext.buildRequest(), object : NetCallback {
                override fun onFailure(e: IOException) {
                    deleteContext.exception(e)
                }

                override fun onResponse(response: Response) {
                    deleteContext.response(response)
                }
            })
        }
    }

    /**
     * Same synchronous flow as get, using a PATCH context.
     */
    fun patch(param: (NetHttpPatchContext) -> Unit): Response? {
        return NetHttpPatchContext().let { patchContext ->
            param(patchContext)
            realCall(patchContext.buildRequest(), null)
        }
    }

    /**
     * Same asynchronous bridge as asyncGet, using a PATCH context.
     */
    fun asyncPatch(param: (NetHttpPatchContext) -> Unit) {
        NetHttpPatchContext().let { patchContext ->
            param(patchContext)
            realCall(patchContext.buildRequest(), object : NetCallback {
                override fun onFailure(e: IOException) {
                    patchContext.exception(e)
                }

                override fun onResponse(response: Response) {
                    patchContext.response(response)
                }
            })
        }
    }
}
