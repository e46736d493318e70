/*
 * Collects a username and password and starts login through the shared LoginViewModel. The login
 * button routes through onClick to actionLogin, which reads both fields and requires validateForm
 * and the view model's onValidateData to pass. It then hides the keyboard and calls onLogin. A
 * checkbox toggles whether the password is shown.
 */
package com.pelmefen.abiviewersdk.sdk.login.fragment

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.VdkFragmentLoginBinding
import com.pelmefen.abiviewersdk.sdk.login.viewModels.LoginViewModel
import com.pelmefen.abiviewersdk.ui.BaseFragment
import com.pelmefen.abiviewersdk.utils.device.DisplayUtils

class LoginFragment : BaseFragment<VdkFragmentLoginBinding>(), View.OnClickListener {

    /**
     * activityViewModels returns the same LoginViewModel instance that LoginActivity gets from
     * viewModels, so calls made here drive the observers registered there.
     */
    private val viewModel by activityViewModels<LoginViewModel>()

    companion object {
        fun newInstance(): LoginFragment = LoginFragment()
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        attachToRoot: Boolean
    ): VdkFragmentLoginBinding {
        // Passes false regardless of attachToRoot, because the fragment manager adds the returned
        // view to the container itself.
        return VdkFragmentLoginBinding.inflate(inflater, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup the login button click listener
        binding.loginButton.setOnClickListener(this)
        // This is set before the listener is attached, so it does not fire the listener, and the
        // field keeps whatever masking the layout gives it.
        binding.loginPwdCheckbox.isChecked = false
        binding.loginPwdCheckbox.setOnCheckedChangeListener { _, isChecked ->
            // If isChecked set to true ==> show password
            if (isChecked) {
                binding.passwordField.transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            } else {
                binding.passwordField.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Reset the cursor position to the end of the field
            binding.passwordField.setSelection(binding.passwordField.length())
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.login_button -> {
                actionLogin()
            }
            R.id.logout_button -> {
                actionLogout()
            }
        }
    }

    private fun actionLogout() {
        viewModel.onLogout(requireActivity())
    }

    private fun actionLogin() {
        val userName = binding.usernameField.text.toString()
        val password = binding.passwordField.text.toString()

        // Validate the form data
        if (validateForm(userName, password) && viewModel.onValidateData(userName, password)) {
            // Hide the keyboard
            requireActivity().currentFocus?.let { DisplayUtils.hideSoftInput(it) }
            // Login
            viewModel.onLogin(userName, password)
        }
    }

    /**
     * Form validation before login
     */
    private fun validateForm(userName: String, password: String): Boolean {
        return true
    }
}
