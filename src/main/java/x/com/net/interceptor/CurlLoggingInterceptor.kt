package x.com.net.interceptor

import okhttp3.RequestBody

import okio.Buffer

private fun String.trimDoubleQuote(): String{
    return if(startsWith('"') && endsWith('"')) substring(1, length-1) else this
}

/**
 * 读出请求体的文本内容，并交给 [transform] 转换
 */
fun <T> RequestBody.flatMap(transform: (String) -> T): T {
    return transform(Buffer().use { bod ->
        writeTo(bod)
        // Always decodes as UTF-8, whatever charset the body declares.
        bod.readUtf8()
    })
}
