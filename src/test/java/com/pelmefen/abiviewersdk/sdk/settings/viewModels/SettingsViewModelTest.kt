/*
 * Checks under Robolectric that SettingsViewModel builds its settings list according to the login
 * state and sends each item's click to the matching ItemClickHandler method. The test first forces
 * a signed-out state, then reads the items and clicks each one in list order. It then signs in and
 * compares the new list with the old one. The recording handler's calls list is the state the
 * assertions read, so it is cleared between the two phases.
 */
package com.pelmefen.abiviewersdk.sdk.settings.viewModels

import android.app.Activity
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.config.ActionType
import com.pelmefen.abiviewersdk.sdk.config.LayoutType
import com.pelmefen.abiviewersdk.sdk.config.UIConfigItem
import com.pelmefen.iltirreno.AppHost
import com.pelmefen.iltirreno.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {

    /**
     * Records handler calls in order. The contact action appends its link, so the test can check
     * which mail address was passed.
     */
    private val calls = mutableListOf<String>()
    private val handler = object : SettingsViewModel.ItemClickHandler {
        override fun actionLogin() { calls += "login" }
        override fun actionLogout() { calls += "logout" }
        override fun actionSignUp() { calls += "sign up" }
        override fun actionRestorePurchases() { calls += "restore" }
        override fun actionContactUs(link: String) { calls += "contact $link" }
        override fun actionRateApp() { calls += "rate" }
        override fun actionTestCatalog() { calls += "test catalog" }
        override fun actionResetAppData() { calls += "reset" }
        override fun actionSubscriptions(clickedItem: UIConfigItem) { calls += "subscriptions" }
        override fun actionPushFragment(clickedItem: UIConfigItem) { calls += "push" }
    }

    @Test
    fun theLoginEntryFollowsTheLoginStateAndEachItemGoesToItsHandler() {
        val app = RuntimeEnvironment.getApplication() as Application
        AppHost.start(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A user left signed in by an earlier run is signed out first, so the first item is
        // expected to be the login entry.
        if (LoginManager.getInstance().isUserLoggedIn(activity)) AppHost.signOut(activity)
        val model = SettingsViewModel()

        val signedOut = model.createItems(activity)
        assertEquals(Triple(ActionType.TYPE_LOGIN, LayoutType.ITEM_VIEW_STANDARD_TYPE, "Log in"),
            signedOut[0].let { Triple(it.type, it.layoutType, it.getTitle(activity)) })
        // No item has pushed a page yet, so the model has no web view data.
        assertNull(model.getData(activity))
        // Clicking in list order makes calls mirror the item order. Three items push a fragment,
        // and the contact item passes the app's bug notification mail.
        signedOut.forEach { model.onClickItem(activity, it, handler) }
        assertEquals(listOf("login", "subscriptions", "restore", "push", "push", "push",
            "contact ${app.bugNotificationMail}", "rate", "test catalog", "reset"), calls)
        // The web view shows the last pushed item: Terms.
        val data = model.getData(activity)!!
        assertEquals(app.settingsTermsActionUrl to "Terms and conditions", data.url to data.title)

        AppHost.signIn(activity)
        calls.clear()
        val signedIn = model.createItems(activity)
        assertEquals(LayoutType.ITEM_VIEW_LOGIN_TYPE, signedIn[0].layoutType)
        // Only the first entry depends on the login state. Every other title stays the same and in
        // the same order.
        assertEquals(signedOut.drop(1).map { it.getTitle(activity) }, signedIn.drop(1).map { it.getTitle(activity) })
        model.onClickItem(activity, signedIn[0], handler)
        // Once signed in, the first entry's click goes to logout instead of login.
        assertEquals(listOf("logout"), calls)
    }
}
