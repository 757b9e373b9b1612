/*
 * Logs each outgoing OkHttp request as a one-line curl command and then forwards it unchanged. The
 * method, headers, body text (read through flatMap) and URL are appended in that order to a single
 * string.
 */
package x.com.net.interceptor

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer
import x.com.dlog.DLog

private fun String.trimDoubleQuote(): String{
    // Drops one pair of surrounding quotes, so a value like "abc" becomes abc inside the -H
    // quotes.
    return if(startsWith('"') && endsWith('"')) substring(1, length-1) else this
}

/**
 * 读出请求体的文本内容，并交给 [transform] 转换
 */
fun <T> RequestBody.flatMap(transform: (String) -> T): T {
    return transform(Buffer().use { buffer ->
        writeTo(buffer)
        buffer.readUtf8()
    })
}

/**
 * 把每个请求以curl命令输出到日志
 */
class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val curl = StringBuilder("curl -X ${request.method}")
        request.headers.forEach { (name, value) ->
            curl.append(" -H \"$name: ${value.trimDoubleQuote()}\"")
        }
        // A request without a body, such as a plain GET, adds no -d part.
        request.body?.flatMap { curl.append(" -d '$it'") }
        curl.append(" \"${request.url}\"")
        DLog.showLog(curl.toString())
        return chain.proceed(request)
    }
}
