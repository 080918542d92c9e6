/*
 * Drives the applet bridge's request, downloadFile, uploadFile and taskAbort calls against a JDK
 * HttpServer on a loopback port. Each handler models one server behaviour: /echo reflects the
 * method, two headers and the body; /empty sends no body; /cut breaks off mid-body; and /slow
 * trickles its body. The bridge's domain lists admit only the server's base URL, and the server is
 * stopped after each test.
 */
package api.download

import app.api.check.AppletBridge
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetworkApisTest {
    /**
     * Port 0 lets the system pick a free port, which is read back into base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/echo") { ex ->
            val body = "${ex.requestMethod} ${ex.requestHeaders.getFirst("X-Token")} ${ex.requestHeaders.getFirst("Content-Type")}\n" +
                    ex.requestBody.readBytes().toString(Charsets.UTF_8)
            ex.responseHeaders.add("X-Reply", "yes")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // A length of -1 tells the server there is no response body.
        createContext("/empty") { ex -> ex.sendResponseHeaders(200, -1); ex.close() }
        // Promises 100 bytes but sends 10 and closes, so the client sees a truncated body.
        createContext("/cut") { ex -> ex.sendResponseHeaders(200, 100); ex.responseBody.write(ByteArray(10)); ex.close() }
        createContext("/slow") { ex ->
            ex.sendResponseHeaders(200, 100_000)
            // About 100 x 50 ms = 5 s of body; runCatching keeps a failed write, as when the
            // client aborts, from escaping the handler.
            runCatching { repeat(100) { ex.responseBody.write(ByteArray(1000)); ex.responseBody.flush(); Thread.sleep(50) } }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val bridge = AppletBridge(JSONObject().put("request", JSONArray().put(base))
        .put("download", JSONArray().put(base)).put("upload", JSONArray().put(base)))

    @After
    fun stop() = server.stop(0)

    @Test
    fun requestGetAndPost() {
        val get = bridge.call("request", JSONObject().put("url", "$base/echo").put("header", JSONObject().put("X-Token", "t1")))
        assertEquals("request:ok", get.getString("errMsg"))
        assertEquals(200, get.getInt("statusCode"))
        assertEquals("GET t1 null\n", get.getString("data"))
        // The JDK server normalises header names, so X-Reply reaches the client as X-reply.
        assertEquals("yes", JSONObject(get.getString("header")).getString("X-reply"))

        val post = bridge.call("request", JSONObject().put("url", "$base/echo").put("method", "POST").put("data", "{\"a\":1}")
            .put("header", JSONObject().put("content-type", "application/json").put("X-Token", "t2")).put("taskId", "r2"))
        // The server receives the content type with a charset appended, and the data string
        // unchanged.
        assertEquals("POST t2 application/json; charset=utf-8\n{\"a\":1}", post.getString("data"))
        // The taskId given to the call comes back in the headers event.
        assertEquals("r2", bridge.events("onTaskHeadersReceived").last().getString("taskId"))

        // the connection drops while the body is read
        assertEquals("request:fail", bridge.call("request", JSONObject().put("url", "$base/cut")).getString("errMsg"))
    }

    @Test
    fun urlOutsideTheRequestListIsRefused() {
        val result = bridge.call("request", JSONObject().put("url", "http://localhost:${server.address.port}/echo"))
        assertEquals("request:fail url not in domain list", result.getString("errMsg"))
    }

    @Test
    fun downloadFileWritesTheBodyToATempFile() {
        val result = bridge.call("downloadFile", JSONObject().put("url", "$base/echo/a.txt").put("taskId", "d1"))
        assertEquals(200, result.getInt("statusCode"))
        val path = result.getString("tempFilePath")
        assertTrue(path.startsWith("finfile://tmp_") && path.endsWith(".txt"))
        val file = File(bridge.activity.mAppConfig.getFinFileAbsolutePath(bridge.activity, path))
        // /echo/a.txt is served by the /echo context; the download sends no token, no content type
        // and no body.
        assertEquals("GET null null\n", file.readText())
        // The last progress event reaches 100.
        assertEquals(100, bridge.events("onTaskProgressUpdate").last().getInt("progress"))

        val empty = bridge.call("downloadFile", JSONObject().put("url", "$base/empty/e.txt").put("taskId", "d3"))
        assertEquals("downloadFile:ok", empty.getString("errMsg"))
        // A response without a body still gives ok and an empty file.
        assertEquals("", File(bridge.activity.mAppConfig.getFinFileAbsolutePath(bridge.activity, empty.getString("tempFilePath"))).readText())
    }

    @Test
    fun uploadFileSendsFileAndFormDataAsMultipart() {
        val file = File(bridge.activity.mAppConfig.getUserDataFileAbsolutePath(bridge.activity, "finfile://usr/up.txt"))
        file.parentFile!!.mkdirs()
        file.writeText("FILE-BODY")
        val result = bridge.call("uploadFile", JSONObject().put("url", "$base/echo").put("filePath", "finfile://usr/up.txt")
            .put("name", "file").put("formData", JSONObject().put("user", "u1")))
        val data = result.getString("data")
        assertTrue(data.startsWith("POST null multipart/form-data; boundary="))
        // Each formData field becomes its own part with a Content-Length, here 2 for u1.
        assertTrue(data.contains("name=\"user\"\r\nContent-Length: 2\r\n\r\nu1\r\n"))
        // The file part takes its name from params and its filename from the file, and is labelled
        // image/jpeg whatever its content; 9 is the length of FILE-BODY.
        assertTrue(data.contains("name=\"file\"; filename=\"up.txt\"\r\nContent-Type: image/jpeg\r\nContent-Length: 9\r\n\r\nFILE-BODY\r\n"))

        assertEquals("uploadFile:fail", bridge.call("uploadFile", JSONObject().put("url", "$base/cut").put("filePath", "finfile://usr/up.txt")
            .put("name", "file")).getString("errMsg"))
        // a path outside the applet's folders is not read
        val secret = File(bridge.activity.filesDir, "secret.txt").apply { writeText("SECRET") }
        // The file lies in the app's files folder, outside the applet's folders, so the upload
        // fails instead of sending it.
        assertEquals("uploadFile:fail", bridge.call("uploadFile", JSONObject().put("url", "$base/echo").put("filePath", "file://${secret.path}")
            .put("name", "file")).getString("errMsg"))
    }

    @Test
    fun taskAbortStopsADownload() {
        // start returns without waiting for the result, so the download is still running when the
        // abort is sent.
        val download = bridge.start("downloadFile", JSONObject().put("url", "$base/slow/b.bin").put("taskId", "d2"))
        bridge.events("onTaskHeadersReceived")
        bridge.start("taskAbort", JSONObject().put("type", "downloadFile").put("taskId", "d2"))
        // The aborted download answers fail.
        assertEquals("downloadFile:fail", bridge.result(download).getString("errMsg"))
    }
}
