/*
 * Runs HttpRequestExecutor against a local JDK HttpServer. It checks which callbacks fire for a
 * success, an HTTP error and a connection failure. It also checks that responses can go to a
 * string or a file, that an abort is reported, and that a request pool's threads end. Each test
 * instance creates its own server on a free loopback port, and the After method stops it.
 */
package com.pelmefen.abiviewersdk.utils.network.http

import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpPoolRequestCallback
import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpRequestCallback
import com.pelmefen.abiviewersdk.utils.network.http.executor.HttpRequestExecutor
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestError
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestType
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse
import com.pelmefen.iltirreno.AppHost
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HttpRequestExecutorTest {

    /**
     * Port 0 lets the system pick a free port, and backlog 0 takes the default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/echo") { ex ->
            val out = ex.requestMethod.toByteArray() + ex.requestBody.readBytes()
            ex.sendResponseHeaders(200, out.size.toLong()); ex.responseBody.use { it.write(out) }
        }
        // Always answers 404 with a body, so the test can check that error responses still carry
        // their body.
        createContext("/missing") { ex ->
            val out = "nope".toByteArray()
            ex.sendResponseHeaders(404, out.size.toLong()); ex.responseBody.use { it.write(out) }
        }
        start()
    }
    /**
     * Built from the port the server actually bound.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun callbacksFollowTheOutcome() {
        val events = ArrayList<String>()
        val callback = object : HttpRequestCallback() {
            override fun onRequestSuccess(request: HttpRequest?, response: HttpResponse?) { events.add("success") }
            override fun onRequestError(request: HttpRequest?, response: HttpResponse?) { events.add("error") }
            override fun onRequestFail(request: HttpRequest?, response: HttpResponse?) { events.add("fail") }
            override fun onRequestFinish(httpRequest: HttpRequest?, httpResponse: HttpResponse?) { events.add("finish") }
        }
        val posted = HttpRequestExecutor.executeRequest(
            HttpRequest.Builder("$base/echo", HttpRequestType.POST).setOutputMode(HttpRequest.OUTPUT_MODE_STRING).setPostBody("hi").build(), callback)
        assertEquals("POSThi", posted.body)
        val missing = HttpRequestExecutor.executeRequest(HttpRequest.Builder("$base/missing", HttpRequestType.GET).build(), callback)
        assertEquals(404, missing.responseCode)
        assertEquals("nope", missing.body)
        // Nothing is expected to listen on loopback port 1, so the connection is refused and
        // reported as a socket exception.
        val refused = HttpRequestExecutor.executeRequest(HttpRequest.Builder("http://127.0.0.1:1/x", HttpRequestType.GET).build(), callback)
        assertEquals(HttpRequestError.SOCKET_EXCEPTION, refused.error)
        // Every request ends with finish. The 404 counts as an error and the refused connection as
        // a failure.
        assertEquals(listOf("success", "finish", "error", "finish", "fail", "finish"), events)

        // A pool's threads end once its requests are done.
        val before = Thread.getAllStackTraces().keys
        var poolDone = false
        HttpRequestExecutor.executeRequestPool(object : HttpPoolRequestCallback {
            override fun onRequestPoolStart() {}
            override fun onRequestFinish(httpRequest: HttpRequest?, httpResponse: HttpResponse?) {}
            override fun onRequestPoolFinish() { poolDone = true }
        }, HttpRequest.Builder("$base/echo", HttpRequestType.GET).build())
        assertTrue(AppHost.runUntil { poolDone })
        // New threads whose names start with pool- are taken to be the executor's pool threads.
        val poolThreads = Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("pool-") }
        // Each thread gets up to five seconds to end, and then none may still be alive.
        poolThreads.forEach { it.join(5000) }
        assertEquals(emptyList<Thread>(), poolThreads.filter { it.isAlive })
    }

    @Test
    fun bodyGoesToTheOutputFileAndAnAbortStopsTheRequest() {
        // createTempFile followed by delete leaves an unused path, so the executor must create the
        // file itself.
        val file = File.createTempFile("out", ".bin").apply { delete() }
        HttpRequestExecutor.executeRequest(HttpRequest.Builder("$base/echo", HttpRequestType.GET).setOutputFile(file).build())
        assertEquals("GET", file.readText())
        val aborted = HttpRequestExecutor.executeRequest(HttpRequest.Builder("$base/echo", HttpRequestType.GET).build(),
            object : HttpRequestCallback() { override fun shouldAbortRequest(httpRequest: HttpRequest?) = true })
        assertEquals(HttpRequestError.INTERRUPTED, aborted.error)
        assertTrue(!aborted.isHttpSuccessCode)
    }
}
