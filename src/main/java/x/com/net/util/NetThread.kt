/*
 * Posts work to the main looper and tells whether the caller runs on it.
 */
package x.com.net.util

import android.os.Handler
import android.os.Looper

/**
 * UI线程工具
 */
object NetThread {
    fun runOnUiThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun isRunInUIThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
