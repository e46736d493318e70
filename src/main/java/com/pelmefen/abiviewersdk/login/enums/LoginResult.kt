/*
 * Translates wallet redeem results and entitlement failures into one set of login outcomes, each
 * with a numeric code and a message. fromRedeemResult covers replies that reached a redeem
 * decision, and fromEntitlementsException covers request, transport and parsing failures. Codes
 * are not unique: OK and OK_UPDATE_CLAIMS_STATUS_FAIL both use 0 and five transport failures share
 * 1005, so the constant itself, not value, identifies the outcome.
 */
package com.pelmefen.abiviewersdk.login.enums

import com.pelmefen.abiviewersdk.entitlements.exceptions.EntitlementsException
import com.pelmefen.abiviewersdk.entitlements.wallet.RedeemResult
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestError

/**
 * Possible outcomes of a login.
 */
enum class LoginResult(var value: Int, var message: String) {

    OK(0, "Success"),
    /**
     * Carries the same code 0 as OK, so only the constant or its message separates the two.
     */
    OK_UPDATE_CLAIMS_STATUS_FAIL(0, "Success with update claim status fail"),
    WRONG_LOGIN(102, "Wrong login"),
    INTERNAL_SERVER_ERROR(103, "Internal Server Error"),
    MAX_DEVICES_REACHED(104, "Max devices reached"),
    SESSION_TOKEN_INVALID(105, "Session token invalid"),
    INVALID_ENV(106, "Invalid environment"),
    SUSPENDED_USER(107, "Suspended user"),
    NOT_AUTHORIZED(109, "Not authorized"),
    NULL_HTTP_RESPONSE(1002, "Http response was null"),
    HTTP_REQUEST_ERROR(1003, "Http request wrong"),
    PARSE_RESPONSE_FAILURE(1004, "Failed to parse server response"),
    /**
     * This and the next four constants all carry 1005; they differ only by constant and message.
     */
    MALFORMED_URL_EXCEPTION(1005, "Malformed url exception"),
    FILE_NOT_FOUND_EXCEPTION(1005, "File not found exception"),
    SOCKET_EXCEPTION(1005, "Socket exception"),
    IO_EXCEPTION(1005, "IOException"),
    INTERRUPTED(1005, "Interrupted"),
    NULL_BODY(1006, "Response body is null"),
    EMPTY_BODY(1007, "Response body is null"),
    UNKNOWN(-1, "Unknown error");

    companion object {

        /**
         * Converts a [RedeemResult] into a [LoginResult] (the outcome of a login)
         */
        fun fromRedeemResult(result: RedeemResult?, e: EntitlementsException?): LoginResult =
            when (result) {
                // A non-null e turns a successful redeem into OK_UPDATE_CLAIMS_STATUS_FAIL, still
                // code 0; e is ignored for every other result.
                RedeemResult.OK -> if (e != null) OK_UPDATE_CLAIMS_STATUS_FAIL else OK
                RedeemResult.WRONG_LOGIN -> WRONG_LOGIN
                RedeemResult.INTERNAL_SERVER_ERROR -> INTERNAL_SERVER_ERROR
                RedeemResult.MAX_DEVICES_REACHED -> MAX_DEVICES_REACHED
                RedeemResult.SESSION_TOKEN_INVALID -> SESSION_TOKEN_INVALID
                RedeemResult.INVALID_ENV -> INVALID_ENV
                RedeemResult.SUSPENDED_USER -> SUSPENDED_USER
                RedeemResult.NOT_AUTHORIZED -> NOT_AUTHORIZED
                // These redeem results have no login counterpart and collapse to UNKNOWN, as does
                // a null result through else.
                RedeemResult.UNKNOWN, RedeemResult.INVALID_RECEIPT, RedeemResult.USERNAME_ALREADY_USED -> UNKNOWN
                else -> UNKNOWN
            }

        /**
         * Maps on failureCode alone; only ERR_STATUS_CODE_NOT_SUCCESS looks further, into the HTTP
         * response error.
         */
        fun fromEntitlementsException(exception: EntitlementsException): LoginResult =
            when (exception.failureCode) {
                EntitlementsException.FailureCodes.ERR_NULL_HTTP_RESPONSE -> NULL_HTTP_RESPONSE
                EntitlementsException.FailureCodes.ERR_HTTP_REQUEST_ERROR -> HTTP_REQUEST_ERROR
                EntitlementsException.FailureCodes.ERR_PARSE_RESPONSE_FAILURE -> PARSE_RESPONSE_FAILURE
                EntitlementsException.FailureCodes.ERR_STATUS_CODE_NOT_SUCCESS -> {
                    // Example: ERR_STATUS_CODE_NOT_SUCCESS with httpResponse.error
                    // SOCKET_EXCEPTION yields SOCKET_EXCEPTION (1005); a null httpResponse or null
                    // error yields UNKNOWN (-1).
                    if (exception.httpResponse?.error != null) {
                        when (exception.httpResponse?.error) {
                            HttpRequestError.MALFORMED_URL_EXCEPTION -> MALFORMED_URL_EXCEPTION
                            HttpRequestError.FILE_NOT_FOUND_EXCEPTION -> FILE_NOT_FOUND_EXCEPTION
                            HttpRequestError.SOCKET_EXCEPTION -> SOCKET_EXCEPTION
                            HttpRequestError.IO_EXCEPTION -> IO_EXCEPTION
                            HttpRequestError.INTERRUPTED -> INTERRUPTED
                            else -> UNKNOWN
                        }
                    } else {
                        UNKNOWN
                    }
                }
                EntitlementsException.FailureCodes.ERR_NULL_BODY -> NULL_BODY
                EntitlementsException.FailureCodes.ERR_EMPTY_BODY -> EMPTY_BODY
                else -> UNKNOWN
            }
    }
}
