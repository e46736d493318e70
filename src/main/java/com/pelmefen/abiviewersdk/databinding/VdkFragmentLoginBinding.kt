/*
 * Binds the login form layout, giving the LinearLayout root plus two EditText fields, a CheckBox
 * and a Button, all found by id under the root.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_fragment_login.xml, written in the shape the view binding generator gives.
 */
class VdkFragmentLoginBinding private constructor(
    private val rootView: LinearLayout,
    val usernameField: EditText,
    val passwordField: EditText,
    val loginPwdCheckbox: CheckBox,
    val loginButton: Button
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * With no parent, the root's layout_ attributes are not applied. In a fragment, the
         * three-argument form with the container and false is the one that keeps them.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkFragmentLoginBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkFragmentLoginBinding {
            val root = inflater.inflate(R.layout.vdk_fragment_login, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Arguments are evaluated in order, so the LinearLayout cast happens before any
         * findViewById call.
         */
        @JvmStatic
        fun bind(rootView: View): VdkFragmentLoginBinding = VdkFragmentLoginBinding(
                rootView as LinearLayout,
                rootView.findViewById(R.id.username_field),
                rootView.findViewById(R.id.password_field),
                rootView.findViewById(R.id.login_pwd_checkbox),
                rootView.findViewById(R.id.login_button)
        )
    }
}
