package com.pelmefen.abiviewersdk.utils.network.http.models

import java.io.File
import java.io.InputStream
import java.util.HashMap

class HttpResponse(val request: HttpRequest) {
    /**
     * -1 in contentLength and responseCode means the value was never set.
     */
    var contentLength: Int = -1
    var responseCode: Int = -1
    var contentType: String = ""
    // Used in case request output is saved in a file
    var outputFile: File? = null
    // Response headers
    var headerFields: Map<String, List<String>> = HashMap()
    var error: HttpRequestError? = null
    // Input/ErrorStream of the response
    var inputStream: InputStream? = null
    var errorStream: InputStream? = null
    var body: String? = null

    /**
     * Check whether the request executed without errors. @see [HttpRequestError]
     * This flag does **NOT** indicate that response code is a success code
     *
     * @return true if request executed without errors.
     */
    fun wasSuccessful(): Boolean {
        // Only reflects error; a 500 response with no error still returns true.
        return null == error
    }

    /**
     * Check whether the http response code is qualified as a "Success" code (i.e. 200<=code <300).
     *
     * @return true if the http code is a "success" code (i.e. 200<=code <300)
     */
    val isHttpSuccessCode: Boolean
        get() = this.responseCode >= 200 && this.responseCode < 300

    /**
     * @return Last modified value in header fields map
     */
    val lastModifiedHeader: String?
        get() {
            try {
                // Exact key lookup. Only the first value is returned, and an empty list gives null
                // through the caught IndexOutOfBoundsException.
                val values = this.headerFields["Last-Modified"]
                if (values != null) {
                    return values[0]
                }
            } catch (e: NullPointerException) {
                return null
            } catch (e: IndexOutOfBoundsException) {
                return null
            }
            return null
        }

    override fun toString(): String {
        // The error line is appended only when an error is present, so successful responses print
        // no Error field.
        val s = if (null != error) "\nError: $error" else ""
        return ("""
            ----> RESPONSE (for request ID: ${request.id})
            RESPONSE CODE: $responseCode | ContentLength: $contentLength | ContentType: $contentType
            OutputFile: $outputFile
            HeaderFields: $headerFields$s
            Duration: ${request.durationHumanReadable}""")
    }

    /**
     * Return string representation excluding the output file.
     *
     * @return short string representation of the response
     */
    fun toShortString(): String {
        val s = if (null != error) "\nError: $error" else ""
        return ("""
            ----> RESPONSE (for request ID: ${request.id})
            RESPONSE CODE: $responseCode | ContentLength: $contentLength | ContentType: $contentType
            HeaderFields: $headerFields$s
            Duration: ${request.durationHumanReadable}""")
    }

    /**
     * Returns a string representation of response and request.
     *
     * To include response relevant information see [.toString] or
     * [.toShortString].
     *
     * @return string representation of response and request.
     */
    fun toStringWithRequest(): String {
        // trimIndent only strips this template's own margin. The indentation inside toString()
        // output, inserted through $this, is kept.
        return """
               ----> REQUEST:$request
               ******************************************************************************$this
               """.trimIndent()
    }

    fun toShortStringWithRequest(): String {
        // Same as toStringWithRequest, but uses toShortString(), so the output file is left out.
        return """
               ----> REQUEST:${this.request}
               ******************************************************************************${this.toShortString()}
               """.trimIndent()
    }
}
