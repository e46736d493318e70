package com.pelmefen.abiviewersdk.sdk.login.activity

import android.app.Activity
import com.pelmefen.abiviewersdk.login.enums.LogoutResult
import com.pelmefen.abiviewersdk.ui.BaseActivity

/**
 * Closes the login screen once the wait dialog is gone after a successful logout.
 */
class LogoutResultDismissListener(private val result: LogoutResult, private val activity: Activity) :
    BaseActivity.OnDialogDismissListener {

    override fun onBeforeDismiss() {}

    override fun onDismissed() {
        if (result == LogoutResult.OK || result == LogoutResult.OK_INCONSISTENT_CLAIM_STATUSES) {
            activity.finish()
        }
    }
}
