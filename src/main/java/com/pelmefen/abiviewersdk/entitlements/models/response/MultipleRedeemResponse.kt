/*
 * Collects the per-claim outcomes of a multi-claim redeem, keyed by claim id. Each claim is stored
 * in claims and also in either the response map or the error map. Callers later fetch a claim's
 * outcome with getResponseOrThrow, which rethrows a stored failure. toString dumps both maps for
 * logging.
 */
package com.pelmefen.abiviewersdk.entitlements.models.response

import com.pelmefen.abiviewersdk.entitlements.exceptions.EntitlementsException
import com.pelmefen.abiviewersdk.entitlements.models.Claim

class MultipleRedeemResponse {
    var claims: MutableMap<String, Claim> = HashMap()
    var responseMap: MutableMap<String, RedeemResponse> = HashMap()
    var exceptionMap: MutableMap<String, RedeemError> = HashMap()

    /**
     * Putting the same claim id again replaces its earlier entry in this map, but an entry for
     * that id in the other map stays.
     */
    fun putRedeemResponse(claim: Claim, response: RedeemResponse) {
        this.claims[claim.id] = claim
        this.responseMap[claim.id] = response
    }

    fun putRedeemException(claim: Claim, exception: EntitlementsException) {
        this.claims[claim.id] = claim
        this.exceptionMap[claim.id] = RedeemError(exception)
    }

    fun getClaimValues() = claims.values

    /**
     * A stored response wins over a stored error for the same id. With neither stored, the method
     * returns null without throwing.
     */
    @Throws(EntitlementsException::class)
    fun getResponseOrThrow(claimId: String): RedeemResponse? {
        val response = responseMap[claimId]
        if (response == null) {
            val exception = exceptionMap[claimId]
            if (exception != null) {
                throw exception.e
            }
        }
        return response
    }

    override fun toString(): String {
        val builder = StringBuilder("Multiple Redeem response: \n")

        // Lines follow HashMap iteration order, so claim order in the output is not stable.
        for (id in responseMap.keys) {
            builder.append("Claim: ")
            builder.append(id)
            builder.append(" - ")
            builder.append(responseMap[id])
            builder.append("\n")
        }

        for (id in exceptionMap.keys) {
            builder.append("Claim: ")
            builder.append(id)
            builder.append(" - FailureCode: ")

            builder.append(exceptionMap[id]?.e?.failureCode)
            // With no failure code, -1 is passed, and getMessage renders it as "Unknown error code
            // -1".
            builder.append(
                " - " + EntitlementsException.FailureCodes.getMessage(exceptionMap[id]?.e?.failureCode
                    ?: -1)
            )

            builder.append("\n")
            val body = exceptionMap[id]?.e?.httpResponse?.body
            // Status code and body come from the exception's stored response and print as "null"
            // when there is none.
            var statusCode: Int? = null
            if (exceptionMap[id] != null) {
                val httpRes = exceptionMap[id]?.e
                if (httpRes != null) {
                    statusCode = httpRes.httpResponse?.responseCode
                }
            }
            builder.append("StatusCode: ")
            builder.append(statusCode)
            builder.append("\n")
            builder.append(body)
            builder.append("\n")
        }

        return builder.toString()
    }

    class RedeemError(var e: EntitlementsException)
}
