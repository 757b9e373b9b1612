/*
 * Runs a few requests against a local MockWebServer whose dispatcher echoes each request's method,
 * path and body, and prints each reply. Blocking calls go through a worker thread that is joined
 * before the example continues. An asynchronous DELETE then reports through a NetCallback, and the
 * main looper is idled until that callback sets the done flag.
 */
package x.com.net

import android.os.Looper
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import x.com.net.listener.NetCallback

/**
 * The example, not a test: `mvn -B test -Dtest=NetHttpExample`. A local server echoes each request.
 */
@RunWith(RobolectricTestRunner::class)
class NetHttpExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("echo: ${request.method} ${request.path} ${request.body.readUtf8()}")
        }
        val url = server.url("/items").toString()
        // Blocking sends run off the main thread; NetHttpTest shows that they send nothing when
        // called on it.
        thread {
            println(NetHttp.sendRequest("GET", url, params = mapOf("page" to 1))?.body?.string())
            println(NetHttp.sendRequest("POST", url, "{\"name\":\"pen\"}")?.body?.string())
            println(NetHttp.put { it.url = url; it.bodyJson = "{\"qty\":2}" }?.body?.string())
        }.join()

        var done = false
        NetHttp.sendRequest("DELETE", url, callBack = object : NetCallback {
            override fun onResponse(response: Response) {
                println("async on main thread: ${response.body?.string()}")
                done = true
            }

            override fun onFailure(e: IOException) {
                println("async failed: $e")
                done = true
            }
        })
        // The callback is delivered through the main looper, which under Robolectric must be idled
        // here, or done would never be set.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        server.shutdown()
    }
}
