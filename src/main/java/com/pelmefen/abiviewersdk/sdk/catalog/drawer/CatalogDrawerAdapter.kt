/*
 * Shows the login row of the catalog drawer menu: a greeting with the user's name when someone is
 * signed in, otherwise a sign-in prompt. The base DrawerAdapter gets its custom holders through
 * the two overridden hooks, and this adapter supplies the only custom holder it builds. For a
 * signed-in user the text is set inside the getUserInfo callback, so it appears once user info
 * arrives.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.drawer

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.VdkViewCatalogDrawerLoginBinding
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.AbiDrawerItem
import com.pelmefen.abiviewersdk.utils.string.StringUtils
import com.pelmefen.abiviewersdk.utils.widget.drawer.adapter.DrawerAdapter
import com.google.android.material.textview.MaterialTextView
import timber.log.Timber

class CatalogDrawerAdapter(
    val context: Activity,
    myItemList: List<AbiDrawerItem<String>>
) : DrawerAdapter<AbiDrawerItem<String>>(myItemList) {

    class LoginViewHolder(binding: VdkViewCatalogDrawerLoginBinding) :
        RecyclerView.ViewHolder(binding.root) {
        var textView: MaterialTextView = binding.loginTextView
    }

    /**
     * viewType is not checked, so every custom row gets the login layout.
     */
    override fun onCreateCustomViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding =
            VdkViewCatalogDrawerLoginBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return LoginViewHolder(binding)
    }

    override fun onBindCustomViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Other holder types are left unchanged here.
        if (holder is LoginViewHolder) {
            if (LoginManager.getInstance().isUserLoggedIn(context)) {
                LoginManager.getInstance().getUserInfo { userInfo ->
                    // A missing name turns into the text "null", which is shown as empty
                    val userName: String = userInfo?.user?.name.let {
                        // A name that passes StringUtils.isValidString with a limit of 1 and is
                        // not "null" in any letter case is kept; otherwise the greeting gets an
                        // empty name.
                        if (StringUtils.isValidString(it.toString(), 1) && it.toString()
                                .equals("null", true) == false
                        ) it.toString()
                        else ""
                    }
                    // The greeting resource is used as a format pattern, and userName fills its
                    // placeholder.
                    holder.textView.text =
                        String.format(context.resources.getString(R.string.vpm_vdk_sidemenu_login_hello), userName)

                    Timber.d("USER INFO: ${userInfo?.user?.name}")
                }
            } else {
                // A signed-out user sees the plain sign-in string, and no user info is requested.
                holder.textView.text = context.resources.getString(R.string.vpm_vdk_sidemenu_login)
            }
        }
    }
}
