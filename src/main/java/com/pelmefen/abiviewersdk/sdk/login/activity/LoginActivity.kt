/*
 * Hosts the login screen and turns broadcast login and logout results into toasts and a
 * wait-dialog dismissal. The LoginReceiver is registered in onCreate and unregistered in
 * onDestroy, so results are handled only while the activity exists, and each non-null result goes
 * to onLoginResult or onLogoutResult. LoginViewModel, which LoginFragment shares through
 * activityViewModels, signals through onShowWaitDialog when the dialog should open.
 */
package com.pelmefen.abiviewersdk.sdk.login.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.activity.viewModels
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.VdkActivityLoginBinding
import com.pelmefen.abiviewersdk.login.enums.LoginResult
import com.pelmefen.abiviewersdk.login.enums.LogoutResult
import com.pelmefen.abiviewersdk.login.receiver.LoginReceiver
import com.pelmefen.abiviewersdk.sdk.login.viewModels.LoginViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity
import com.pelmefen.abiviewersdk.utils.widget.ToastUtils

class LoginActivity : BaseActivity<LoginViewModel, VdkActivityLoginBinding>() {

    override val viewModel by viewModels<LoginViewModel>()

    override fun bindingInflater(inflater: LayoutInflater): VdkActivityLoginBinding {
        return VdkActivityLoginBinding.inflate(inflater)
    }

    companion object {
        fun launchActivity(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Login receiver
     */
    private var mLoginReceiver: LoginReceiver = object : LoginReceiver() {
        // A null result is dropped, so no toast is shown and dismissWaitDialog is not called for
        // it.
        override fun onLoginResult(result: LoginResult?) {
            result?.let {
                this@LoginActivity.onLoginResult(it)
            }
        }

        override fun onLogoutResult(result: LogoutResult?) {
            result?.let {
                this@LoginActivity.onLogoutResult(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupActionBar()
        mLoginReceiver.registerReceiver(this)
    }

    override fun onDestroy() {
        mLoginReceiver.unregisterReceiver(this)
        super.onDestroy()
    }

    override fun setupObservers() {
        super.setupObservers()
        viewModel.onShowWaitDialog.observe(this) {
            // Only true asks for the dialog; the false written back below comes here too.
            if (it != true) return@observe
            showWaitDialog()
            // Writing false back means that when LiveData redelivers its latest value, for example
            // when the observer re-attaches after recreation, the dialog does not open a second
            // time.
            viewModel.onShowWaitDialog.value = false
        }
    }

    /**
     * LoginResult response handler
     */
    private fun onLoginResult(result: LoginResult) {
        ToastUtils.showToast(this, result.message)
        // Passes 500 together with a listener holding the result and this activity, so any
        // follow-up work is handed to LoginResultDismissListener rather than done here.
        dismissWaitDialog(500, LoginResultDismissListener(
            result,
            this
        )
        )
    }

    private fun onLogoutResult(result: LogoutResult) {
        // Only LogoutResult.OK shows the success text, and every other value shows the failure
        // text. Both paths then dismiss the dialog the same way.
        if (result === LogoutResult.OK) {
            ToastUtils.showToast(this, this.getString(R.string.abi_logout_success))
        } else {
            ToastUtils.showToast(this, this.getString(R.string.abi_logout_fail))
        }
        dismissWaitDialog(500, LogoutResultDismissListener(result, this))
    }

    private fun setupActionBar() {
        // Translucent navigation lets content draw behind the navigation bar. The action bar keeps
        // only the up arrow, on a transparent background.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }
}
