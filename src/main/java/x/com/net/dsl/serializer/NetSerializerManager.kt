/*
 * Holds one process-wide NetSerializer that callers may replace through converter. Each conversion
 * lazily falls back to a new GsonNetSerializer when none has been set yet.
 */
package x.com.net.dsl.serializer

import java.lang.reflect.Type

/**
 * 数据序列化管理类
 */
object NetSerializerManager {
    private lateinit var netSerializer: NetSerializer

    /**
     * Replaces whatever serializer is set, including a default already created lazily, for all
     * later conversions.
     */
    fun converter(netSerializer: NetSerializer) {
        this.netSerializer = netSerializer
    }

    fun <T> fromJson(json: String, type: Type): T {
        if (!this::netSerializer.isInitialized) {
            netSerializer = GsonNetSerializer()
        }
        return netSerializer.fromJson(json, type)
    }

    fun toJson(data: Any): String {
        if (!this::netSerializer.isInitialized) {
            netSerializer = GsonNetSerializer()
        }
        return netSerializer.toJson(data)
    }
}
