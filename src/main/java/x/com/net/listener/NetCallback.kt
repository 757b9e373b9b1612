package x.com.net.listener

import java.io.IOException

import okhttp3.Response

/**
 * 网络请求回调
 */
interface NetCallback {
    /**
     * 请求成功回调
     */
    fun onResponse(response: Response)

    /**
     * 请求失败回调
     */
    fun onFailure(e: IOException)
}
