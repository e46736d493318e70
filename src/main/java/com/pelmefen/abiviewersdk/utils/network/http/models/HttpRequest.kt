package com.pelmefen.abiviewersdk.utils.network.http.models

import android.net.Uri
import com.pelmefen.abiviewersdk.utils.network.http.callbacks.HttpRequestCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketException
import java.net.URL
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One HTTP request over HttpURLConnection, made with [Builder]. The output mode says what happens to
 * the body of a response with code below 400: OUTPUT_MODE_NONE leaves it unread, OUTPUT_MODE_STRING
 * reads it into HttpResponse.body, OUTPUT_MODE_FILE writes it to the output file. The body of a
 * response with code 400 or more always goes to HttpResponse.body.
 */
class HttpRequest private constructor(builder: Builder) {

    val id: Int = lastId.incrementAndGet()
    val uri: Uri = builder.uri
    val type: HttpRequestType = builder.type
    private val outputMode: Int = builder.outputMode
    private val outputFile: File? = builder.outputFile
    private val postBody: String? = builder.postBody
    private val headers: Map<String, String> = LinkedHashMap(builder.headers)
    private var callback: HttpRequestCallback = HttpRequestCallback()
    private var startTime = 0L
    private var endTime = 0L

    val durationHumanReadable: String
        get() = if (endTime > 0L) "${endTime - startTime} ms" else "-"

    fun setCallback(callback: HttpRequestCallback) {
        this.callback = callback
    }

    /**
     * Makes the request on the calling thread, notifying the callback, and returns the response.
     * Never throws for network or file failures: they set HttpResponse.error.
     */
    fun buildAndMakeRequest(): HttpResponse {
        val response = HttpResponse(this)
        startTime = System.currentTimeMillis()
        endTime = 0L
        callback.onRequestStart(this)
        var connection: HttpURLConnection? = null
        try {
            if (callback.shouldAbortRequest(this)) {
                response.error = HttpRequestError.INTERRUPTED
            } else {
                connection = URL(uri.toString()).openConnection() as HttpURLConnection
                makeRequest(connection, response)
            }
        } catch (e: MalformedURLException) {
            response.error = HttpRequestError.MALFORMED_URL_EXCEPTION
        } catch (e: FileNotFoundException) {
            response.error = HttpRequestError.FILE_NOT_FOUND_EXCEPTION
        } catch (e: SocketException) {
            response.error = HttpRequestError.SOCKET_EXCEPTION
        } catch (e: IOException) {
            response.error = HttpRequestError.IO_EXCEPTION
        } catch (e: IllegalArgumentException) {
            // URL accepts some strings HttpURLConnection then rejects (e.g. an empty host)
            response.error = HttpRequestError.MALFORMED_URL_EXCEPTION
        } finally {
            connection?.disconnect()
            endTime = System.currentTimeMillis()
        }
        when {
            !response.wasSuccessful() -> callback.onRequestFail(this, response)
            response.responseCode in 200..399 -> callback.onRequestSuccess(this, response)
            else -> callback.onRequestError(this, response)
        }
        callback.onRequestFinish(this, response)
        return response
    }

    private fun makeRequest(connection: HttpURLConnection, response: HttpResponse) {
        connection.requestMethod = type.name
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        postBody?.let { body ->
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        response.responseCode = connection.responseCode
        response.contentLength = connection.contentLength
        response.contentType = connection.contentType ?: ""
        // Names match in any case, as on Android's own connection; the status line (null key) is left out
        response.headerFields = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER).apply {
            connection.headerFields.forEach { (name, values) -> if (name != null) put(name, values) }
        }
        if (!callback.onRequestHeaderAvailable(this, response.headerFields)) return

        val errorResponse = response.responseCode >= 400
        val input = (if (errorResponse) connection.errorStream else connection.inputStream) ?: return
        input.use {
            if (errorResponse || outputMode == OUTPUT_MODE_STRING) {
                val bytes = ByteArrayOutputStream()
                if (transfer(it, bytes, response)) response.body = bytes.toString("UTF-8")
            } else if (outputMode == OUTPUT_MODE_FILE && outputFile != null) {
                outputFile.parentFile?.mkdirs()
                outputFile.outputStream().use { out -> transfer(it, out, response) }
                response.outputFile = outputFile
            }
        }
    }

    /**
     * Copies input to output reporting progress.
     *
     * @return false when the callback aborted the transfer (the error is then INTERRUPTED)
     */
    private fun transfer(input: InputStream, output: OutputStream, response: HttpResponse): Boolean {
        val total = response.contentLength.toLong()
        val buffer = ByteArray(8192)
        var downloaded = 0L
        while (true) {
            if (callback.shouldAbortRequest(this)) {
                response.error = HttpRequestError.INTERRUPTED
                return false
            }
            val read = input.read(buffer)
            if (read < 0) return true
            output.write(buffer, 0, read)
            downloaded += read
            val percentage = if (total > 0) (downloaded * 100 / total).toInt() else 0
            callback.onRequestProgressUpdate(this, total, downloaded, read.toLong(), percentage)
        }
    }

    override fun toString(): String = "#$id ${type.name} $uri"

    class Builder(internal val uri: Uri, internal val type: HttpRequestType) {

        constructor(url: String, type: HttpRequestType) : this(Uri.parse(url), type)

        internal var outputMode = OUTPUT_MODE_NONE
        internal var outputFile: File? = null
        internal var postBody: String? = null
        internal val headers = LinkedHashMap<String, String>()

        fun setOutputMode(outputMode: Int) = apply { this.outputMode = outputMode }

        /**
         * Writes the body to file and sets OUTPUT_MODE_FILE.
         */
        fun setOutputFile(file: File) = apply {
            outputFile = file
            outputMode = OUTPUT_MODE_FILE
        }

        fun setPostBody(body: String?) = apply { postBody = body }

        fun setHeaderContentType(contentType: String) = apply { headers["Content-Type"] = contentType }

        fun addHeader(name: String, value: String) = apply { headers[name] = value }

        fun build(): HttpRequest = HttpRequest(this)
    }

    companion object {
        const val OUTPUT_MODE_NONE = 0
        const val OUTPUT_MODE_STRING = 256
        const val OUTPUT_MODE_FILE = 512

        private val lastId = AtomicInteger()
    }
}
