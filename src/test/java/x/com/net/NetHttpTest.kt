/*
 * Exercises NetHttp against a MockWebServer that hands out queued responses in order, checking
 * what reaches the server and what callers get back. Blocking calls run on a joined worker thread,
 * while async results are awaited by idling Robolectric's main looper. The tests cover query and
 * header encoding, JSON versus form bodies, null on failure or on blocking use from the main
 * thread, main-thread callbacks, cancellation by release, curl logging, client replacement and the
 * connectivity check.
 */
package x.com.net

import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import x.com.net.listener.NetCallback

@RunWith(RobolectricTestRunner::class)
class NetHttpTest {
    private val server = MockWebServer()
    private val url = server.url("/a").toString()

    @After
    fun tearDown() = server.shutdown()

    /** Blocking calls are made from a worker thread, as callers must. */
    private fun <T> worker(block: () -> T): T {
        var result: T? = null
        // join makes the result visible here once the worker ends; result stays null if block
        // returns null.
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Runs the main looper until [done] holds. */
    private fun awaitMain(done: () -> Boolean) {
        // The deadline turns a callback that never arrives into a failed assertion instead of a
        // hang.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private class Recorder : NetCallback {
        val results = mutableListOf<String>()
        /**
         * Starts true and stays false once any callback runs off the main thread.
         */
        var onMain = true

        override fun onResponse(response: Response) {
            onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
            results.add(response.body!!.string())
        }

        override fun onFailure(e: IOException) {
            onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
            results.add("failure: ${e.message}")
        }
    }

    /**
     * Each call queues one response, and the server hands them out in queue order.
     */
    private fun answer(body: String = "ok") = server.enqueue(MockResponse().setBody(body))

    @Test
    fun getSendsEncodedQueryAndHeaders() {
        answer("got")
        val response = worker {
            NetHttp.sendRequest("GET", url, params = mapOf("q" to "a%20b", "n" to 1), headers = mapOf("X-T" to "t"))
        }
        assertEquals("got", response!!.body!!.string())
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        // The already encoded %20 is sent unchanged rather than encoded again, and params keep
        // their map order.
        assertEquals("/a?q=a%20b&n=1", request.path)
        assertEquals("t", request.getHeader("X-T"))
    }

    @Test
    fun postSendsJsonBodyOrFormThatReplacesIt() {
        answer()
        answer()
        worker { NetHttp.sendRequest("POST", url, "{\"a\":1}") }
        // Giving params on POST replaces the JSON body with a form body, so this second request
        // carries b=2 and the form content type.
        worker { NetHttp.sendRequest("POST", url, "{\"a\":1}", mapOf("b" to "2")) }
        server.takeRequest().run {
            assertEquals("application/json; charset=utf-8", getHeader("Content-Type"))
            assertEquals("{\"a\":1}", body.readUtf8())
        }
        server.takeRequest().run {
            assertEquals("application/x-www-form-urlencoded", getHeader("Content-Type"))
            assertEquals("b=2", body.readUtf8())
        }
    }

    @Test
    fun putPatchAndDeleteSendJsonBody() {
        for (method in listOf("PUT", "PATCH", "DELETE")) {
            answer()
            // These methods carry the body string as given.
            assertEquals(200, worker { NetHttp.sendRequest(method, url, "[$method]") }!!.code)
            server.takeRequest().run {
                assertEquals(method, this.method)
                assertEquals("[$method]", body.readUtf8())
            }
        }
    }

    @Test
    fun failedCallGivesNull() {
        // With the server gone the call fails, and sendRequest returns null instead of throwing.
        server.shutdown()
        assertNull(worker { NetHttp.sendRequest("GET", url) })
    }

    @Test
    fun asyncCallsReportOnMainThread() {
        answer("plain")
        // The body comes late and the server is gone before the handler runs, so the body must
        // have been read off the main thread.
        server.enqueue(MockResponse().setBody("dsl").setBodyDelay(300, TimeUnit.MILLISECONDS))
        val recorder = Recorder()
        // With a callback the call is async and returns null at once.
        assertNull(NetHttp.sendRequest("GET", url, callBack = recorder))
        awaitMain { recorder.results.size == 1 }
        NetHttp.asyncGet { it.url = url; it.response = recorder::onResponse }
        // Spins until the response handler is posted to the main looper, so the shutdown below
        // happens before that handler runs.
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10)
        server.shutdown()
        awaitMain { recorder.results.size == 2 }
        NetHttp.sendRequest("POST", url, "{}", callBack = recorder)
        // Both calls fail because the server is shut down, and each reports one failure.
        NetHttp.asyncDelete { it.url = url; it.exception = recorder::onFailure }
        awaitMain { recorder.results.size == 4 }
        // The first two results are in call order because each was awaited before the next call
        // was made.
        assertEquals(listOf("plain", "dsl"), recorder.results.take(2))
        assertTrue(recorder.results.drop(2).all { it.startsWith("failure") })
        assertTrue(recorder.onMain)
    }

    @Test
    fun blockingCallOnMainThreadSendsNothing() {
        answer()
        // On the main thread both blocking forms return null, and a request count of 0 shows that
        // nothing was sent.
        assertNull(NetHttp.sendRequest("GET", url))
        assertNull(NetHttp.get { it.url = url })
        assertEquals(0, server.requestCount)
    }

    @Test
    fun dslBlockingCalls() {
        answer("dsl")
        answer()
        answer()
        val response = worker {
            NetHttp.get {
                it.url = url
                it.params = mapOf("q" to "1")
                it.headers = mapOf("X-T" to "t")
            }
        }
        assertEquals("dsl", response!!.body!!.string())
        worker { NetHttp.post { it.url = url; it.bodyJson = "{\"a\":1}" } }
        worker { NetHttp.patch { it.url = url; it.params = mapOf("b" to "2") } }
        // Requests are taken in the order sent because each worker call joins before the next one
        // starts.
        server.takeRequest().run {
            assertEquals("/a?q=1", path)
            assertEquals("t", getHeader("X-T"))
        }
        server.takeRequest().run {
            assertEquals("POST", method)
            assertEquals("application/json; charset=utf-8", getHeader("Content-Type"))
            assertEquals("{\"a\":1}", body.readUtf8())
        }
        server.takeRequest().run {
            assertEquals("PATCH", method)
            // PATCH with params and no bodyJson sends a form body.
            assertEquals("b=2", body.readUtf8())
        }
    }

    @Test
    fun releaseCancelsQueuedCallsOnly() {
        repeat(7) { server.enqueue(MockResponse().setBody("done").setHeadersDelay(300, TimeUnit.MILLISECONDS)) }
        val recorder = Recorder()
        // The dispatcher runs 5 calls per host; the other two wait in its queue.
        repeat(7) { NetHttp.sendRequest("GET", url, callBack = recorder) }
        // release lets the five running calls finish with "done" and cancels the two still queued,
        // which fail with the message Canceled.
        NetHttp.release()
        awaitMain { recorder.results.size == 7 }
        assertEquals(5, recorder.results.count { it == "done" })
        assertEquals(2, recorder.results.count { it == "failure: Canceled" })
    }

    @Test
    fun defaultClientLogsCurlAndCustomClientIsUsed() {
        answer()
        worker { NetHttp.sendRequest("POST", url, "{\"a\":\"b\"}", headers = mapOf("X-T" to "\"t\"")) }
        val curl = ShadowLog.getLogsForTag("DLog").map { it.msg }.single { it.startsWith("curl") }
        // The logged curl drops the quotes around the header value and puts the URL last.
        assertEquals("curl -X POST -H \"X-T: t\" -d '{\"a\":\"b\"}' \"$url\"", curl)
        assertEquals("{\"a\":\"b\"}", server.takeRequest().body.readUtf8())
        // connectTimeout is in seconds, so the client's millisecond value is that number times
        // 1000.
        assertEquals(NetHttp.connectTimeout * 1000, NetHttp.client.connectTimeoutMillis.toLong())

        val default = NetHttp.client
        NetHttp.client = default.newBuilder().addInterceptor {
            it.proceed(it.request().newBuilder().header("X-Client", "custom").build())
        }.build()
        try {
            answer()
            worker { NetHttp.sendRequest("GET", url) }
        } finally {
            // The client is shared, so the default is restored even if the call fails.
            NetHttp.client = default
        }
        assertEquals("custom", server.takeRequest().getHeader("X-Client"))
    }

    @Test
    fun canConnGoogleFollowsTheAnswer() {
        val google = NetHttp.GOOGLE
        NetHttp.GOOGLE = url
        try {
            answer()
            server.enqueue(MockResponse().setResponseCode(500))
            // The 200 answer gives true, the 500 gives false, and a shut-down server also gives
            // false.
            assertTrue(worker { NetHttp.canConnGoogle() })
            assertFalse(worker { NetHttp.canConnGoogle() })
            server.shutdown()
            assertFalse(worker { NetHttp.canConnGoogle() })
        } finally {
            NetHttp.GOOGLE = google
        }
    }
}
