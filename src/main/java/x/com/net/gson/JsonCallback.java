/*
 * Reports a parse failure with the target type, the JSON text and a token kind.
 */
package x.com.net.gson;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonToken;

/**
 * 解析异常信息，底层消息被{@code Gson}消化了
 */
public interface JsonCallback {
    void onTypeException(TypeToken<?> typeToken, String json, JsonToken pos);
}
