package com.pelmefen.abiviewersdk.sdk.login.activity

import android.app.Activity
import com.pelmefen.abiviewersdk.login.enums.LoginResult
import com.pelmefen.abiviewersdk.ui.BaseActivity

/**
 * Closes the login screen once the wait dialog is gone after a successful login.
 */
class LoginResultDismissListener(private val result: LoginResult, private val activity: Activity) :
    BaseActivity.OnDialogDismissListener {

    override fun onBeforeDismiss() {}

    override fun onDismissed() {
        if (result == LoginResult.OK || result == LoginResult.OK_UPDATE_CLAIMS_STATUS_FAIL) {
            activity.finish()
        }
    }
}
