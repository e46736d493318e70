/*
 * Relays login and logout outcomes as broadcasts limited to the sending app's package. The
 * companion's send helpers put the enum name in a string extra. A subclass registered through
 * registerReceiver gets it back as the matching enum in onLoginResult or onLogoutResult.
 * Registration must come before the broadcast and be paired with unregisterReceiver on the same
 * context.
 */
package com.pelmefen.abiviewersdk.login.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.pelmefen.abiviewersdk.login.enums.LoginResult
import com.pelmefen.abiviewersdk.login.enums.LogoutResult

/**
 * Receives the login and logout results that LoginManager broadcasts inside the app's own package.
 */
abstract class LoginReceiver : BroadcastReceiver() {

    abstract fun onLoginResult(result: LoginResult?)

    abstract fun onLogoutResult(result: LogoutResult?)

    override fun onReceive(context: Context, intent: Intent) {
        val result = intent.getStringExtra(EXTRA_RESULT)
        when (intent.action) {
            // An absent or unknown name gives null instead of the exception valueOf would throw.
            ACTION_LOGIN -> onLoginResult(LoginResult.entries.firstOrNull { it.name == result })
            ACTION_LOGOUT -> onLogoutResult(LogoutResult.entries.firstOrNull { it.name == result })
        }
    }

    fun registerReceiver(context: Context) {
        val filter = IntentFilter(ACTION_LOGIN).apply { addAction(ACTION_LOGOUT) }
        // From API 33 a runtime receiver must state whether it is exported. Registering it as not
        // exported keeps other apps from delivering to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
    }

    fun unregisterReceiver(context: Context) {
        context.unregisterReceiver(this)
    }

    companion object {
        private const val ACTION_LOGIN = "com.pelmefen.abiviewersdk.login.LOGIN_RESULT"
        private const val ACTION_LOGOUT = "com.pelmefen.abiviewersdk.login.LOGOUT_RESULT"
        private const val EXTRA_RESULT = "result"

        fun sendBroadcastLoginResult(context: Context, result: LoginResult) =
            send(context, ACTION_LOGIN, result.name)

        fun sendBroadcastLogoutResult(context: Context, result: LogoutResult) =
            send(context, ACTION_LOGOUT, result.name)

        private fun send(context: Context, action: String, result: String) {
            context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra(EXTRA_RESULT, result))
        }
    }
}
