package com.pelmefen.abiviewersdk.utils.network.http.models

/**
 * HTTP method of a request; the name is the method sent.
 */
enum class HttpRequestType {
    GET,
    POST
}
