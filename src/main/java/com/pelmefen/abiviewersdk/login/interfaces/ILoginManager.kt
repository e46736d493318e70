/*
 * Declares the login operations: checking login state for an activity, fetching credentials
 * through an optional callback, signing in, logging in and logging out.
 */
package com.pelmefen.abiviewersdk.login.interfaces

import android.app.Activity

import com.auth0.android.result.Credentials

interface ILoginManager {
    fun isUserLoggedIn(activity: Activity): Boolean
    fun getUserInfo(completion: ((Credentials?) -> Unit)?)
    fun signIn(form: MutableMap<String, String>)
    fun logout(activity: Activity)
    fun login(form: MutableMap<String, String>)
}
