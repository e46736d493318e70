package com.pelmefen.abiviewersdk.sdk.login.viewModels

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.pelmefen.abiviewersdk.login.DefaultLoginClaimBuilder
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.ui.BaseViewModel

class LoginViewModel : BaseViewModel() {

    /** Set to true to ask the activity for its wait dialog. */
    val onShowWaitDialog: MutableLiveData<Boolean> = MutableLiveData()

    fun onValidateData(userName: String, password: String): Boolean =
        userName.isNotBlank() && password.isNotBlank()

    fun onLogin(userName: String, password: String) {
        LoginManager.getInstance().login(
            mutableMapOf(
                DefaultLoginClaimBuilder.KEY_FORM_USERNAME to userName,
                DefaultLoginClaimBuilder.KEY_FORM_PASSWORD to password
            )
        )
    }

    /** The wait dialog stays until LoginManager broadcasts the LogoutResult. */
    fun onLogout(activity: Activity) {
        onShowWaitDialog.value = true
        LoginManager.getInstance().logout(activity)
    }
}
