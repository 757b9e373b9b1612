/*
 * Converts between JSON text and objects through one shared wrapper that fetches its Gson from
 * GsonFactory on first use. Empty or null input, and any parse failure, give null instead of an
 * exception.
 */
package x.com.net.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import x.com.net.gson.GsonFactory;

public class NetGson {
    private Gson mGson;
    
    private static NetGson gsonUtil = null;

    /**
     * 这里使用了私有的构造函数，所以杜绝了该类在其他类中实例化的可能性，进行了安全限制。
     * 这里用到了单例设计模式，具体可以搜索设计模式了解。
     */
    private NetGson() {
    }

    /**
     * Clears the cached Gson and the singleton, so the next instance() call builds a new wrapper;
     * a wrapper still held elsewhere fetches the Gson again on its next call.
     */
    public void release() {
        mGson = null;
        gsonUtil = null;
    }

    public Gson getGson() {
        if (mGson == null) {
            mGson = GsonFactory.getSingletonGson();
        }
        return mGson;
    }

    public static NetGson instance() {
        if (gsonUtil == null) {
            gsonUtil = new NetGson();
        }
        return gsonUtil;
    }

    /**
     * 解析JSON字符串成object对象
     *
     * @param jsonStr  json字符串
     * @param classOfT 该类不可以带参数
     */
    public <T> T fromJson(String jsonStr, Class<T> classOfT) {
        if (TextUtils.isEmpty(jsonStr) || classOfT == null) {
            return null;
        }
        try {
            return getGson().fromJson(jsonStr, classOfT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public <T> T fromJson(String jsonStr, Type type) {
        if (TextUtils.isEmpty(jsonStr) || type == null) {
            return null;
        }
        T obj = null;
        try {
            obj = getGson().fromJson(jsonStr, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * 将对象转成json字符串
     *
     * @param object 带解析的对象
     * @return 返回json字符串
     */
    public String toJson(Object object) {
        // A null object gives null rather than the text "null" that Gson itself would produce.
        if (object == null) {
            return null;
        }
        return getGson().toJson(object);
    }
}
