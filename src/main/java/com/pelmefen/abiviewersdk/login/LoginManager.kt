/*
 * Wraps the Auth0 browser login and logout for an Android SDK. A singleton is built from an
 * application context supplied by init, and it holds one Auth0 account, its authentication client
 * and a credentials manager backed by shared preferences. startLogin and logout run the web flow,
 * store or clear credentials, and report the outcome by broadcast through LoginReceiver.
 * getUserInfo reads the stored credentials, saves them again on success, logs out on failure, and
 * delivers the result on the main thread. init must run before getInstance, because the
 * constructor reads the client id and domain through the stored context.
 */
package com.pelmefen.abiviewersdk.login

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.AlertMaxDevicesBinding
import com.pelmefen.abiviewersdk.login.config.LoginManagerConfig
import com.pelmefen.abiviewersdk.login.config.LoginManagerConfigManager
import com.pelmefen.abiviewersdk.login.enums.LoginResult
import com.pelmefen.abiviewersdk.login.enums.LogoutResult
import com.pelmefen.abiviewersdk.login.interfaces.ILoginManager
import com.pelmefen.abiviewersdk.login.receiver.LoginReceiver
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import java.util.Locale
import timber.log.Timber

open class LoginManager private constructor(): ILoginManager {
    private val mAuth0: Auth0
    private val apiClient: AuthenticationAPIClient
    private val manager: CredentialsManager
    /**
     * Posts getUserInfo's completions to the main thread, whatever thread the credentials callback
     * arrives on.
     */
    private val mainQueue = Handler(Looper.getMainLooper())

    /**
     * Reads mAppContext, so constructing before init throws Kotlin's
     * UninitializedPropertyAccessException.
     */
    init {
        val clientId = mAppContext.getString(R.string.com_auth0_client_id)
        val domain = mAppContext.getString(R.string.com_auth0_domain)
        mAuth0 = Auth0(clientId, domain)
        apiClient = AuthenticationAPIClient(mAuth0)
        // Tokens live in shared preferences, so they outlive this instance and are what
        // isUserLoggedIn and getUserInfo read.
        manager = CredentialsManager(apiClient, SharedPreferencesStorage(mAppContext))
    }

    //region LOGIN
    protected open fun onLoginResult(result: LoginResult?) {
        // Any result other than a successful login (or one of its accepted variants) drops the stored credentials
        var clearCredentials = (result != LoginResult.OK && result != LoginResult.OK_UPDATE_CLAIMS_STATUS_FAIL && result != LoginResult.MAX_DEVICES_REACHED)
        // Null and every result outside the three listed values take this path. For example,
        // UNKNOWN from a failed startLogin shows the toast and clears credentials, while OK does
        // neither.
        if (clearCredentials) {
            showToastLoginError()
            manager.clearCredentials()
        }
    }
    //endregion

    //region LOGIN_OUT
    override fun logout(activity: Activity) {
        // Whether the browser logout succeeds or fails, local credentials are cleared and a logout
        // OK is broadcast through logoutInternal.
        WebAuthProvider.logout(mAuth0)
            .withScheme(activity.getString(R.string.auth0_scheme))
            .start(activity, object : Callback<Void?, AuthenticationException> {
                override fun onSuccess(payload: Void?) {
                    logoutInternal()
                }

                override fun onFailure(error: AuthenticationException) {
                    Timber.d(error)
                    logoutInternal()
                }
            })
    }

    fun startLogin(activity: Activity) {
        WebAuthProvider.login(mAuth0)
            .withScheme(activity.getString(R.string.auth0_scheme))
            .withScope("openid profile offline_access")
            .withAudience("https://" + activity.getString(R.string.com_auth0_domain) + "/userinfo")
            .start(activity, object : Callback<Credentials, AuthenticationException> {
                override fun onFailure(error: AuthenticationException) {
                    Timber.d(error)
                    // onLoginResult clears again for UNKNOWN and also shows the error toast.
                    manager.clearCredentials()
                    onLoginResult(LoginResult.UNKNOWN)
                    LoginReceiver.sendBroadcastLoginResult(mAppContext, LoginResult.UNKNOWN)
                }

                override fun onSuccess(credentials: Credentials) {
                    Timber.d("Auth0 credentials received")

                    manager.saveCredentials(credentials)

                    // The overridable hook runs before the broadcast, so a subclass reacts before
                    // any LoginReceiver listener.
                    onLoginResult(LoginResult.OK)
                    LoginReceiver.sendBroadcastLoginResult(mAppContext, LoginResult.OK)
                }
            })
    }

    override fun login(form: MutableMap<String, String>) {
        // empty
    }

    override fun signIn(form: MutableMap<String, String>) {
        // empty
    }
    //endregion LOGIN_OUT

    private fun showToastLoginError() {
        // Posting to the main looper lets Auth0 callbacks on other threads show the toast.
        Handler(Looper.getMainLooper()).post {
            val error: String = mAppContext.resources.getString(R.string.vpm_toast_login_error)
            val toast = Toast.makeText(mAppContext, error.uppercase(Locale.ROOT), Toast.LENGTH_LONG)
            toast.show()
        }
    }

    private fun showToastLoginExpiredError() {
        Handler(Looper.getMainLooper()).post {
            val error: String = mAppContext.resources.getString(R.string.vpm_toast_login_expired_error)
            val toast = Toast.makeText(mAppContext, error.uppercase(Locale.ROOT), Toast.LENGTH_LONG)
            toast.show()
        }
    }

    //region USER_INFO
    private fun logoutInternal() {
        manager.clearCredentials()
        LoginReceiver.sendBroadcastLogoutResult(mAppContext, LogoutResult.OK)
    }

    override fun getUserInfo(completion: ((Credentials?) -> Unit)?) {
        manager.getCredentials(object : Callback<Credentials, CredentialsManagerException> {
            override fun onSuccess(credentials: Credentials) {
                // Saved again because getCredentials may have returned tokens renewed with the
                // refresh token.
                manager.saveCredentials(credentials)
                mainQueue.post {
                    completion?.invoke(credentials)
                }
            }

            override fun onFailure(exception: CredentialsManagerException) {
                // Credentials are cleared and a logout is broadcast before the caller receives
                // null on the main thread.
                logoutInternal()
                mainQueue.post {
                    showToastLoginExpiredError()
                    completion?.invoke(null)
                }
            }
        })
    }

    override fun isUserLoggedIn(activity: Activity): Boolean {
        // This check is local only: it looks at the stored tokens and makes no network call.
        return manager.hasValidCredentials()
    }

    fun checkForUpdates() {
    }

    companion object {
        private lateinit var mAppContext: Context
        /**
         * Built on first access, after init() has supplied the context.
         */
        private var sInstance: LoginManager? = null
        /**
         * Builds the instance lazily on first call. Synchronization stops two threads from each
         * constructing one.
         */
        @Synchronized
        fun getInstance(): LoginManager = sInstance ?: LoginManager().also { sInstance = it }
        /** A new init (a new application) drops the instance made for the previous one. */
        @Synchronized
        fun init(context: Context, loginManagerConfig: LoginManagerConfig){
            // Keeping the application context means the singleton does not hold on to a passed
            // Activity.
            mAppContext = context.applicationContext
            LoginManagerConfigManager.init(loginManagerConfig)
            // Clearing the instance makes the next getInstance build a fresh one from the new
            // context and resources.
            sInstance = null
        }

        fun showAlertMaxDevicesReached(context: Context) {
            val alertBuilder = AlertDialog.Builder(context)
            // The context must be an Activity, or this cast throws ClassCastException.
            val inflater: LayoutInflater = (context as Activity).layoutInflater
            val binding = AlertMaxDevicesBinding.inflate(inflater)

            // The dialog cannot be dismissed by back or by tapping outside, so the positive button
            // is the only way to close it.
            alertBuilder.setCancelable(false)
            alertBuilder.setPositiveButton(
                mAppContext.resources.getString(R.string.vpm_toast_max_devices_reached_ok_btn)
            ) { dialog, _ -> dialog.dismiss() }

            alertBuilder.setView(binding.root)
            val dialog = alertBuilder.create()

            // The message comes from mAppContext rather than the passed context, so init must have
            // been called first.
            val alertMsg = mAppContext.resources.getString(R.string.vpm_toast_max_devices_reached)
            binding.alertMsg.text = alertMsg

            dialog.show()
        }
    }
}
