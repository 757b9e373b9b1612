/*
 * Top-level helpers turn objects into JSON and back through NetSerializerManager, build JSON
 * request bodies, and read OkHttp response bodies as UTF-8 text.
 */
@file:JvmName("NetHttpKt")

package x.com.net

import java.nio.charset.StandardCharsets
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import x.com.net.dsl.serializer.NetSerializerManager

fun Any.toNetJsonString(): String {
    return NetSerializerManager.toJson(this)
}

fun <T> String.toModel(t: Class<T>): T? {
    return NetSerializerManager.fromJson(this, t)
}

/**
 * Converts by serializing to JSON first, then parsing that text as a Map.
 */
fun Any.toMap(): Map<*, *>? {
    return NetSerializerManager.fromJson(this.toNetJsonString(), Map::class.java)
}

fun getReqBody(param: Any): RequestBody {
    return NetSerializerManager.toJson(param).toRequestBody(NetHttp.JSON)
}

fun getBodyFromResponse(response: Response?): String {
    // A null response or body gives an empty string; otherwise the whole body is buffered and a
    // clone is read, so the original buffer stays unconsumed.
    return response?.body?.source()?.run {
        request(Long.MAX_VALUE)
        buffer.clone().readString(StandardCharsets.UTF_8)
    } ?: ""
}

fun <T>getBodyFromResponse(response: Response, clazz: Class<T>): T?{
    return getBodyFromResponse(response).run {
        NetSerializerManager.fromJson(this, clazz)
    }
}
