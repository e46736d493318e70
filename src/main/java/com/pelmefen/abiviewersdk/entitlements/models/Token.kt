package com.pelmefen.abiviewersdk.entitlements.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The token a redeem response may carry; its fields are not read by the app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Token
