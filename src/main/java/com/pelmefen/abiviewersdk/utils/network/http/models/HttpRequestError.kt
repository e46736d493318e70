package com.pelmefen.abiviewersdk.utils.network.http.models

/**
 * Why a request did not complete (see HttpResponse.wasSuccessful). HTTP error codes are not errors here.
 */
enum class HttpRequestError {
    MALFORMED_URL_EXCEPTION,
    /** The output file could not be opened. */
    FILE_NOT_FOUND_EXCEPTION,
    SOCKET_EXCEPTION,
    IO_EXCEPTION,
    /** The callback's shouldAbortRequest stopped the request. */
    INTERRUPTED
}
