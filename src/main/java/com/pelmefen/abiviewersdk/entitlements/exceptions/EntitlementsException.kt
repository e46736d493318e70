/*
 * Defines the single exception type for entitlement failures. It carries an integer failure code
 * and, when there is one, the HTTP response behind it. Both constructors are private, so instances
 * come only from the companion factories, which choose a code and pass it on. The message given to
 * the superclass and the overridden message property are both computed from that code through
 * FailureCodes.getMessage. The factories return the exception rather than throw it, so callers
 * throw it themselves.
 */
package com.pelmefen.abiviewersdk.entitlements.exceptions

import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse

class EntitlementsException : Exception {

    /**
     * Returns the specific failure code for this exception.
     *
     * @return Returns an Integer value.
     */
    val failureCode: Int
    /**
     * Null when no response was available, as with ERR_NULL_HTTP_RESPONSE or a persist failure
     * built with a null response.
     */
    val httpResponse: HttpResponse?

    private constructor(failureCode: Int, response: HttpResponse?, reason: Throwable?) : super(FailureCodes.getMessage(failureCode), reason) {
        this.failureCode = failureCode
        httpResponse = response
    }

    private constructor(failureCode: Int, response: HttpResponse?) : super(FailureCodes.getMessage(failureCode)) {
        this.failureCode = failureCode
        httpResponse = response
    }

    object FailureCodes {

        const val ERR_UNKNOWN = 1001
        const val ERR_NULL_HTTP_RESPONSE = 1002
        const val ERR_HTTP_REQUEST_ERROR = 1003
        const val ERR_PARSE_RESPONSE_FAILURE = 1004
        const val ERR_STATUS_CODE_NOT_SUCCESS = 1005
        const val ERR_NULL_BODY = 1006
        const val ERR_EMPTY_BODY = 1007
        const val ERR_PERSIST_DATA_FAILURE = 1008

        /**
         * Any code not matched by a branch, including negative values, falls to the unknown-code
         * text with the number embedded, so -1 gives "Unknown error code -1".
         */
        fun getMessage(failureCode: Int): String {
            return when (failureCode) {
                ERR_UNKNOWN -> "Unknown error code $failureCode"
                ERR_NULL_HTTP_RESPONSE -> "Http response is null"
                ERR_HTTP_REQUEST_ERROR -> "Http request error"
                ERR_PARSE_RESPONSE_FAILURE -> "Parse error failure"
                ERR_STATUS_CODE_NOT_SUCCESS -> "Status code not success"
                ERR_NULL_BODY -> "null http response body"
                ERR_EMPTY_BODY -> "empty http response body"
                else -> "Unknown error code $failureCode"
            }
        }
    }

    /**
     * Returns the human readable failure message.
     *
     * @return Returns a String value.
     */
    override val message: String get() = FailureCodes.getMessage(failureCode)

    companion object {

        // Builds an EntitlementsException for a failed http call, with the failure code matching the response state.
        fun throwEntitlementsHttpException(response: HttpResponse?): EntitlementsException {
            // Checks run in order. A null response gives 1002, and a status failing
            // isHttpSuccessCode gives 1005. A passing status where wasSuccessful is false gives
            // 1003. Past that, a null body gives 1006, an empty body gives 1007, and anything else
            // gives 1001. For example, a response that passes both checks with an empty body
            // yields ERR_EMPTY_BODY.
            val code: Int = if (response == null) {
                FailureCodes.ERR_NULL_HTTP_RESPONSE
            } else if (response.isHttpSuccessCode) {
                if (response.wasSuccessful()) {
                    if (response.body == null) {
                        FailureCodes.ERR_NULL_BODY
                    } else {
                        // Reading the body into a local makes the null check and the emptiness
                        // check apply to the same value.
                        val b = response.body
                        if (b != null && b.isEmpty()) {
                            FailureCodes.ERR_EMPTY_BODY
                        } else {
                            FailureCodes.ERR_UNKNOWN
                        }
                    }
                } else {
                    FailureCodes.ERR_HTTP_REQUEST_ERROR
                }
            } else {
                FailureCodes.ERR_STATUS_CODE_NOT_SUCCESS
            }
            return EntitlementsException(code, response)
        }

        // Builds an EntitlementsException for a response that could not be parsed
        fun throwParseResponseException(response: HttpResponse, reason: Throwable): EntitlementsException {
            return EntitlementsException(FailureCodes.ERR_PARSE_RESPONSE_FAILURE, response, reason)
        }

        // Builds an EntitlementsException for a failure while persisting data
        fun throwFailedWhilePersistingData(response: HttpResponse?): EntitlementsException {
            return EntitlementsException(FailureCodes.ERR_PERSIST_DATA_FAILURE, response)
        }
    }
}
