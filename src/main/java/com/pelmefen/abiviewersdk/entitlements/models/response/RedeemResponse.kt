/*
 * Jackson model for one redeem reply: an integer result converted to RedeemResult by a custom
 * deserializer, plus an optional token.
 */
package com.pelmefen.abiviewersdk.entitlements.models.response

import com.pelmefen.abiviewersdk.entitlements.models.Token
import com.pelmefen.abiviewersdk.entitlements.wallet.RedeemResult
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import java.io.IOException

class RedeemResponse {
    @JsonProperty(value = "result", required = true)
    @JsonDeserialize(using = RedeemResultDeserializer::class)
    var result: RedeemResult? = null

    @JsonProperty(value = "token", required = false)
    var token: Token? = null

    override fun toString(): String {
        // Yields "RedeemResult: " plus the result's text, with the token's text appended after a
        // space only when a token is present.
        return "RedeemResult: $result" + (if (token != null) " $token" else "")
    }

    class RedeemResultDeserializer : JsonDeserializer<RedeemResult>() {
        @Throws(IOException::class, JsonProcessingException::class)
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): RedeemResult {
            // Reads the current JSON token as an int, and a non-numeric value makes Jackson throw.
            // Mapping the number to a RedeemResult is left to fromIntValue.
            return RedeemResult.fromIntValue(p.intValue)
        }
    }
}
