/*
 * Serves as a generic base for activities that pair a view model with a view binding. onCreate
 * optionally locks the screen to portrait, inflates the binding through the subclass's
 * bindingInflater, sets it as content and then calls setupObservers. setupObservers turns the view
 * model's loading events into showing or dismissing one reused full-screen wait dialog held in
 * mWaitDialog. Fragment navigation goes through launchFragment, which caches the fragment in
 * currentFragment so the getters can return it without a lookup.
 */
package com.pelmefen.abiviewersdk.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.utils.activity.ActivityUtils
import com.pelmefen.abiviewersdk.utils.device.DeviceUtils

@SuppressLint("Registered")
abstract class BaseActivity<VM : BaseViewModel, VB : ViewBinding> : AppCompatActivity() {

    abstract val viewModel: VM
    /**
     * Called once, from onCreate, to create the binding.
     */
    abstract fun bindingInflater(inflater: LayoutInflater): VB

    private lateinit var _binding : VB
    /**
     * Throws if read before onCreate has assigned the lateinit backing field.
     */
    protected val binding: VB
        get() = _binding

    /**
     * True only between onResume and onPause.
     */
    protected var isForeground: Boolean = false
        private set

    /**
     * Subclasses override this with false to allow rotation.
     */
    open val onlyPortrait: Boolean get() = true

    protected var actionBar: ActionBar? = null
    private var currentFragment: Fragment? = null
    private var mWaitDialog: Dialog? = null

    /**
     * The cache is refreshed only when the requested container id differs. With a fragment cached
     * in container 7, asking for 7 returns it without a lookup; asking for 9 replaces the cache
     * with the result for 9, which may be null.
     */
    protected fun <FT : Fragment> getCurrentFragment(fragmentId: Int) : FT? {
        if(currentFragment?.id != fragmentId){
            currentFragment = supportFragmentManager.findFragmentById(fragmentId)
        }
        return currentFragment as? FT
    }


    /**
     * Prefers the cached fragment and falls back to ActivityUtils only when nothing has been
     * cached yet.
     */
    protected fun <FT : Fragment> getCurrentVisibleFragment() : FT? {
        return if(currentFragment != null){
            currentFragment as? FT
        }else{
            ActivityUtils.getCurrentVisibleFragment(supportFragmentManager) as? FT
        }
    }

    protected fun <FT : Fragment> getCurrentFragment() : FT? {
        return currentFragment as? FT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(onlyPortrait){
            setSmartphoneOrientation(SCREEN_ORIENTATION_PORTRAIT)
        }

        _binding = bindingInflater(layoutInflater)
        setContentView(binding.root)
        // Runs after setContentView, so observers can use the binding. Overrides should call super
        // to keep the wait dialog wired to loading.
        setupObservers()
    }


    open fun setupObservers() {
        viewModel.loading.observe(this){
            // A null event or null content does nothing; true shows the wait dialog and false
            // dismisses it at once.
            it?.getContentIfNotHandled()?.let { isLoading ->
                if(isLoading)showWaitDialog()
                else dismissWaitDialog()
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button takes the same path as the back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        isForeground = true
    }

    override fun onPause() {
        isForeground = false
        super.onPause()
    }

    override fun onBackPressed() {
        val count = supportFragmentManager.backStackEntryCount
        // With one entry left, popping it would leave the container empty, so the activity
        // finishes instead. With two or more, or none, the default handling runs.
        if (count == 1) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Adds each fragment to the back stack under its tag, which the back-key count in
     * onBackPressed depends on. Slide animations apply only to navigation pushes, and a null
     * fragment changes nothing.
     */
    internal fun launchFragment(
        fragmentContainer: Int,
        fragment: Fragment?,
        tag: String?,
        isNavigationPush: Boolean
    ) {
        if (fragment != null) {
            // Cached before the asynchronous commit, so the getters return it immediately.
            currentFragment = fragment
            val fragmentTransaction: FragmentTransaction =
                supportFragmentManager.beginTransaction()
            if (isNavigationPush) {
                fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_left,
                    R.anim.slide_out_left,
                    R.anim.slide_in_right,
                    R.anim.slide_out_right
                )
            }
            fragmentTransaction.addToBackStack(tag)
            fragmentTransaction.replace(fragmentContainer, fragment, tag)
            fragmentTransaction.commit()
        }
    }


    protected fun launchReader(issueId: String?, pageId: String?, issueLabel: String?) {
        // The label is passed before the page id, in the order the launcher takes.
        ActivityLauncher.getInstance().launchReaderActivity(this, issueId, issueLabel, pageId)
    }

    /**
     * Replaces without adding to the back stack, tagging the fragment with its class name.
     */
    open fun launchFragment(fragmentContainer: Int, fragment: Fragment?) {
        if (fragment != null) {
            currentFragment = fragment
            supportFragmentManager.beginTransaction()
                .replace(fragmentContainer, fragment, fragment.javaClass.getName()).commit()
        }
    }



    @Synchronized
    internal fun showWaitDialog() {
        // Built only when none is held; later calls reuse the same dialog until a dismissal clears
        // it.
        if (null == mWaitDialog) {
            mWaitDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
            mWaitDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mWaitDialog?.setContentView(R.layout.abi_dialog_activity_wait)

            val dialogWindow = mWaitDialog?.window
            val wl = dialogWindow?.attributes
            wl?.gravity = Gravity.CENTER
            if (wl != null) {
                // This clears only FLAG_FULLSCREEN and keeps every other flag as it was.
                wl.flags = wl.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            }
            dialogWindow?.attributes = wl
            mWaitDialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        }
        // Not cancelable, so the back key cannot close the wait dialog.
        mWaitDialog?.setCancelable(false)
        mWaitDialog?.show()
    }

    @Synchronized
    internal fun dismissWaitDialog() {
        // The catch covers a dismiss that throws IllegalArgumentException. The finally clears the
        // reference even then, so the next show builds a new dialog.
        try {
            if (mWaitDialog?.isShowing == true) {
                mWaitDialog?.dismiss()
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } finally {
            mWaitDialog = null
        }
    }

    @Synchronized
    protected fun dismissWaitDialog(delay: Int) {
        dismissWaitDialog(delay, null)
    }

    @Synchronized
    protected fun dismissWaitDialog(delay: Int, listener: OnDialogDismissListener?) {
        // The showing state is checked now, not when the runnable runs. If no dialog is showing,
        // nothing is posted and the listener is never called. A delay of 0 or less posts without
        // delay.
        if (mWaitDialog?.isShowing == true && delay > 0) {
            val runnable = Runnable {
                listener?.onBeforeDismiss()
                dismissWaitDialog()
                listener?.onDismissed()
            }
            Handler(Looper.getMainLooper()).postDelayed(runnable, delay.toLong())
        } else if (mWaitDialog?.isShowing == true) {
            val runnable = Runnable {
                listener?.onBeforeDismiss()
                dismissWaitDialog()
                listener?.onDismissed()
            }
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    /**
     * onBeforeDismiss runs just before the dialog is dismissed and onDismissed right after.
     */
    interface OnDialogDismissListener {
        fun onBeforeDismiss()
        fun onDismissed()
    }

    private fun setSmartphoneOrientation(orientation: Int) {
        requestedOrientation = orientation
    }


    protected fun showDebugInfo() {
        // trimIndent drops the empty first line of each block but keeps the whitespace-only one as
        // an empty line, so every entry after TestCatalog starts on a new line.
        val message: CharSequence = ("TestCatalog: "
                + CatalogDataManager.getInstance().isTestCatalogModeEnabled
                + """
             
             Catalog AppId: ${CatalogDataManager.getInstance().configuration.appId}
             """.trimIndent()
                + """
             
             Catalog Platform: ${CatalogDataManager.getInstance().configuration.platform}
             """.trimIndent()
                + """
             
             Catalog WS URL: ${CatalogDataManager.getInstance().configuration.webServiceBaseURL}
             """.trimIndent()
                + """
             
             Layout Res: ${this.resources.getString(R.string.resource_info)}
             """.trimIndent()
                + """
             
             DeviceID: ${DeviceUtils.getAndroidDeviceId(this)}
             """.trimIndent())
        // A cancelable alert titled App Info shows the text.
        AlertDialog.Builder(this)
            .setTitle("App Info")
            .setMessage(message)
            .setCancelable(true)
            .show()
    }

}
