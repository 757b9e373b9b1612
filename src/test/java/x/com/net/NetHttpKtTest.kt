/*
 * Checks the JSON helpers around NetHttp without a network: serializing an Item, reading it back,
 * turning it into a map or a request body, and reading a response body more than once. It also
 * swaps the global serializer for a custom one and exercises NetGson on bad input and on release.
 * It checks that a mistyped field is reported through GsonFactory's callback while the rest of the
 * object still parses. Tests that change shared state restore it in a finally block.
 */
package x.com.net

import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonToken
import java.lang.reflect.Type
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import x.com.net.dsl.serializer.GsonNetSerializer
import x.com.net.dsl.serializer.NetSerializer
import x.com.net.dsl.serializer.NetSerializerManager
import x.com.net.gson.GsonFactory
import x.com.net.interceptor.flatMap
import x.com.net.util.NetGson

class Item {
    var name: String? = null
    var qty = 0
}

@RunWith(RobolectricTestRunner::class)
class NetHttpKtTest {
    private fun item() = Item().apply { name = "pen"; qty = 2 }

    @Test
    fun jsonHelpers() {
        val json = item().toNetJsonString()
        assertEquals("{\"name\":\"pen\",\"qty\":2}", json)
        assertEquals(2, json.toModel(Item::class.java)!!.qty)
        // toMap gives qty back as the Double 2.0, not the Int 2.
        assertEquals(mapOf("name" to "pen", "qty" to 2.0), item().toMap())
        val body = getReqBody(item())
        assertEquals(NetHttp.JSON, body.contentType())
        assertEquals(json, body.flatMap { it })
    }

    @Test
    fun bodyFromResponseCanBeReadAgain() {
        val response = Response.Builder()
            .request(Request.Builder().url("http://localhost/").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body("{\"name\":\"pen\",\"qty\":2}".toResponseBody(NetHttp.JSON))
            .build()
        assertEquals("{\"name\":\"pen\",\"qty\":2}", getBodyFromResponse(response))
        assertEquals("pen", getBodyFromResponse(response, Item::class.java)!!.name)
        // After both helper calls the original body can still be read in full, so the helpers must
        // not consume it.
        assertEquals("{\"name\":\"pen\",\"qty\":2}", response.body!!.string())
        // A null response yields an empty string rather than null.
        assertEquals("", getBodyFromResponse(null))
    }

    @Test
    fun converterReplacesGson() {
        NetSerializerManager.converter(object : NetSerializer {
            override fun <T> fromJson(json: String, type: Type): T {
                @Suppress("UNCHECKED_CAST")
                return Item().apply { name = "custom $json" } as T
            }

            override fun toJson(data: Any): String = "custom"
        })
        try {
            assertEquals("custom", item().toNetJsonString())
            assertEquals("custom {}", "{}".toModel(Item::class.java)!!.name)
        } finally {
            // The serializer is global, so the Gson one is put back even when an assertion fails,
            // leaving later tests unaffected.
            NetSerializerManager.converter(GsonNetSerializer())
        }
    }

    @Test
    fun netGson() {
        val gson = NetGson.instance()
        assertEquals("pen", gson.fromJson("{\"name\":\"pen\"}", Item::class.java).name)
        val list: List<Item> = gson.fromJson("[{\"qty\":3}]", object : TypeToken<List<Item>>() {}.type)
        assertEquals(3, list[0].qty)
        // Empty and truncated JSON give null here instead of throwing.
        assertNull(gson.fromJson("", Item::class.java))
        assertNull(gson.fromJson("{\"name\":", Item::class.java))
        assertNull(gson.fromJson<Item>("{\"name\":", Item::class.java as Type))
        assertNull(gson.toJson(null))
        // After release, instance() returns a different object.
        gson.release()
        assertNotSame(gson, NetGson.instance())
    }

    @Test
    fun typeErrorIsReportedAndSkipped() {
        val reports = mutableListOf<Triple<TypeToken<*>, String, JsonToken>>()
        GsonFactory.setJsonCallback { type, json, token -> reports.add(Triple(type, json, token)) }
        try {
            val item = NetGson.instance().fromJson("{\"name\":\"pen\",\"qty\":\"many\"}", Item::class.java)
            assertEquals("pen", item.name)
            assertEquals(0, item.qty)
            // Only the bad qty is reported: its type is primitive int, its JSON is the quoted
            // string, and the token peeked first is STRING.
            assertEquals(listOf(Triple(TypeToken.get(Int::class.javaPrimitiveType), "\"many\"", JsonToken.STRING)), reports)
        } finally {
            GsonFactory.setJsonCallback(null)
        }
    }
}
