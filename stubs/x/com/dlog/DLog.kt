// Stand-in for the maker's separate logging library x.com.dlog, which no registry serves: it only
// writes each line to android.util.Log.
package x.com.dlog

import android.util.Log

object DLog {
    private const val TAG = "DLog"

    fun showLog(msg: String) {
        Log.d(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
