/*
 * Implements NetSerializer by handing both directions, JSON to object and object to JSON, to the
 * shared NetGson instance.
 */
package x.com.net.dsl.serializer

import java.lang.reflect.Type

import x.com.net.util.NetGson

/**
 * Gson数据序列化，用于解析请求返回的数据
 *
 */
class GsonNetSerializer : NetSerializer {
    override fun <T> fromJson(json: String, type: Type): T =
        NetGson.instance().fromJson(json, type)

    override fun toJson(data: Any): String = NetGson.instance().toJson(data)
}
