/*
 * Defines the pluggable JSON conversion contract that NetSerializerManager delegates both
 * directions to.
 */
package x.com.net.dsl.serializer

import java.lang.reflect.Type

/**
 *  网络请求返回数据转换接口，可自定义实现，默认Gson
 */
interface NetSerializer {
    fun <T> fromJson(json: String, type: Type): T

    fun toJson(data: Any): String
}
