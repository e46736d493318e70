/*
 * Declares how a login Claim is built from an app context and form fields.
 */
package com.pelmefen.abiviewersdk.login.interfaces

import android.content.Context
import com.pelmefen.abiviewersdk.entitlements.models.Claim

interface ILoginClaimBuilder {
    fun buildLoginClaim(applicationContext: Context?, loginForm: Map<String, String?>?): Claim
}
