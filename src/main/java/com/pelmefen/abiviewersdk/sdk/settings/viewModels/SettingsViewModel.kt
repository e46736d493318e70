package com.pelmefen.abiviewersdk.sdk.settings.viewModels

import android.app.Activity
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.config.ActionType
import com.pelmefen.abiviewersdk.sdk.config.LayoutType
import com.pelmefen.abiviewersdk.sdk.config.NavigationType
import com.pelmefen.abiviewersdk.sdk.config.UIConfigItem
import com.pelmefen.abiviewersdk.sdk.config.UIConfigurationManager
import com.pelmefen.abiviewersdk.ui.BaseViewModel
import com.pelmefen.abiviewersdk.ui.BaseWebViewFragment
import kotlinx.coroutines.launch

class SettingsViewModel : BaseViewModel() {

    /** What the settings items do when clicked. */
    interface ItemClickHandler {
        fun actionLogin()
        fun actionLogout()
        fun actionSignUp()
        fun actionRestorePurchases()
        fun actionContactUs(link: String)
        fun actionRateApp()
        fun actionTestCatalog()
        fun actionResetAppData()
        fun actionSubscriptions(clickedItem: UIConfigItem)
        fun actionPushFragment(clickedItem: UIConfigItem)
    }

    /** The last pushed item: its link and title are what the web view fragments show. */
    private var pushedItem: UIConfigItem? = null

    /**
     * The settings items of the UI configuration. The login entry shows the user (login layout)
     * only while logged in; logged out it is a plain "Log in" row.
     */
    fun createItems(activity: Activity): List<UIConfigItem> {
        val loggedIn = LoginManager.getInstance().isUserLoggedIn(activity)
        return UIConfigurationManager.getInstance().settingsConfig.orEmpty()
            .flatMap { it.items.orEmpty() }
            .map { item ->
                if (item.type == ActionType.TYPE_LOGIN && !loggedIn) UIConfigItem(
                    ActionType.TYPE_LOGIN, item.navigationType, LayoutType.ITEM_VIEW_STANDARD_TYPE, null,
                    R.string.vpm_vdk_sidemenu_login, null, item.drawableResId, null
                ) else item
            }
    }

    /**
     * A login entry logs out while logged in (its row shows the user and the logout label).
     */
    fun onClickItem(activity: Activity, item: UIConfigItem?, handler: ItemClickHandler) {
        if (item == null) return
        when (item.type) {
            null -> if (item.navigationType == NavigationType.NAVIGATION_TYPE_PUSH) {
                pushedItem = item
                handler.actionPushFragment(item)
            }
            ActionType.TYPE_LOGIN ->
                if (LoginManager.getInstance().isUserLoggedIn(activity)) handler.actionLogout() else handler.actionLogin()
            ActionType.TYPE_SIGN_UP -> handler.actionSignUp()
            ActionType.TYPE_SUBSCRIPTIONS -> handler.actionSubscriptions(item)
            ActionType.TYPE_RESTORE_PURCHASES -> handler.actionRestorePurchases()
            ActionType.TYPE_CONTACT_US -> item.additionalAttributes?.getLink(activity)?.let { handler.actionContactUs(it) }
            ActionType.TYPE_RATE_APP -> handler.actionRateApp()
            ActionType.TYPE_TEST_CATALOG -> handler.actionTestCatalog()
            ActionType.TYPE_RESET_APP_DATA -> handler.actionResetAppData()
            ActionType.TYPE_TOUR -> {}
        }
    }

    fun getData(context: Context): BaseWebViewFragment.Data? = pushedItem?.let {
        BaseWebViewFragment.Data(it.additionalAttributes?.getLink(context), it.getTitle(context))
    }

    fun restorePurchases(activity: Activity) {
        viewModelScope.launch {
            restorePurchaseItems(activity)
        }
    }
}
