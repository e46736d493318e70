/*
 * Exercises LoginManager sign-in and sign-out as seen from the catalog, using AppHost helpers.
 * Before each test, AppHost starts and a LoginReceiver is registered that appends every
 * LoginResult and LogoutResult to results. CatalogActivity is then launched. The tests drive the
 * drawer, the login screen's view model and a browser callback rewritten with a bad code. The last
 * test calls the private onLoginResult through reflection. Each test checks the stored
 * credentials, toasts and dialogs that follow.
 */
package com.pelmefen.abiviewersdk.login

import android.content.Intent
import android.os.Looper
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.result.Credentials
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.login.enums.LoginResult
import com.pelmefen.abiviewersdk.login.enums.LogoutResult
import com.pelmefen.abiviewersdk.login.receiver.LoginReceiver
import com.pelmefen.abiviewersdk.sdk.catalog.activity.CatalogActivity
import com.pelmefen.abiviewersdk.sdk.login.activity.LoginActivity
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Login and logout results share this list in arrival order, nulls included.
     */
    private val results = mutableListOf<Any?>()
    private val receiver = object : LoginReceiver() {
        override fun onLoginResult(result: LoginResult?) { results.add(result) }
        override fun onLogoutResult(result: LogoutResult?) { results.add(result) }
    }
    private lateinit var catalog: CatalogActivity

    @Before
    fun setUp() {
        AppHost.start(app)
        receiver.registerReceiver(app)
        catalog = AppHost.launch(app, Intent(app, CatalogActivity::class.java)) as CatalogActivity
    }

    /**
     * Polls until some view in the catalog's window shows exactly this text, and returns whether
     * it appeared.
     */
    private fun shows(text: String) = AppHost.runUntil { AppHost.findByText(catalog.window.decorView, text) != null }

    @Test
    fun signsInFromTheDrawerAndOut() {
        // The user opens the drawer; Robolectric draws no frames, so it opens without its slide.
        catalog.findViewById<DrawerLayout>(R.id.catalog_drawer_layout).openDrawer(GravityCompat.START, false)
        assertTrue(shows("Log in"))
        AppHost.tap(AppHost.findByText(catalog.window.decorView, "Log in")!!)
        // Sign-in passes through other activities before the result reaches the receiver, so this
        // waits with AppHost.follow.
        assertTrue(AppHost.follow(app) { LoginResult.OK in results })
        // Once signed in, the drawer shows the greeting with the user's name.
        assertTrue(shows("Hello, Anna Rossi"))
        var credentials: Credentials? = null
        LoginManager.getInstance().getUserInfo { credentials = it }
        assertTrue(AppHost.runUntil { credentials != null })
        // The profile's sub claim identifies the signed-in user.
        assertEquals("stub|reader-1", credentials!!.user.getExtraInfo()["sub"])

        LoginManager.getInstance().logout(catalog)
        assertTrue(AppHost.follow(app) { LogoutResult.OK in results })
        assertFalse(LoginManager.getInstance().isUserLoggedIn(catalog))
        assertTrue(shows("Log in"))
    }

    @Test
    fun theLoginScreenShowsItsWaitDialogForALogoutUntilTheResult() {
        // Signs in first so there is a session to log out.
        AppHost.signIn(catalog)
        val screen = Robolectric.buildActivity(LoginActivity::class.java)
        val asked = mutableListOf<Boolean>()
        // Heard before the screen's own observer, so a request that repeats without end fails here.
        screen.get().viewModel.onShowWaitDialog.observeForever { asked += it; check(asked.size < 10) { "wait dialog asked for $asked" } }
        val login = screen.setup().get()
        login.viewModel.onLogout(login)
        // Exactly one request to show and one to hide, in that order.
        assertEquals(listOf(true, false), asked)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(AppHost.follow(app) { LogoutResult.OK in results })
        // Runs whatever the main looper has scheduled within one second before checking that the
        // dialog has closed and the screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(!ShadowDialog.getLatestDialog().isShowing && login.isFinishing)
    }

    @Test
    fun refusedSignInShowsTheErrorAndClearsCredentials() {
        AppHost.signIn(catalog)
        LoginManager.getInstance().startLogin(catalog)
        AppHost.launch(app, AppHost.nextActivity(app)!!) // the SDK's activity, which opens the browser
        // This second launch produces the callback intent that is taken next.
        AppHost.launch(app, AppHost.nextActivity(app)!!)
        // The browser hands back a callback whose code the sign-in service refuses.
        val callback = AppHost.nextActivity(app)!!
        // The original state is kept, so the callback is refused only for its code.
        val state = callback.data!!.getQueryParameter("state")
        callback.data = callback.data!!.buildUpon().clearQuery().appendQueryParameter("code", "wrong").appendQueryParameter("state", state).build()
        AppHost.launch(app, callback)
        // A refused code exchange reaches the receiver as UNKNOWN.
        assertTrue(AppHost.follow(app) { LoginResult.UNKNOWN in results })
        assertTrue(AppHost.runUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("LOGIN FAILED", ShadowToast.getTextOfLatestToast())
        assertFalse(LoginManager.getInstance().isUserLoggedIn(catalog))
    }

    @Test
    fun onLoginResultKeepsCredentialsOnlyForSuccessAndMaxDevices() {
        AppHost.signIn(catalog)
        val loginManager = LoginManager.getInstance()
        // Reflection reaches the private credentials manager and onLoginResult, so every result
        // can be fed in directly.
        val manager = LoginManager::class.java.getDeclaredField("manager").apply { isAccessible = true }.get(loginManager) as CredentialsManager
        val onLoginResult = LoginManager::class.java.getDeclaredMethod("onLoginResult", LoginResult::class.java).apply { isAccessible = true }
        var credentials: Credentials? = null
        loginManager.getUserInfo { credentials = it }
        assertTrue(AppHost.runUntil { credentials != null })
        val kept = setOf(LoginResult.OK, LoginResult.OK_UPDATE_CLAIMS_STATUS_FAIL, LoginResult.MAX_DEVICES_REACHED)
        // Covers every LoginResult plus null. Credentials are saved again each round, so every
        // case starts signed in.
        for (result in LoginResult.entries + null) {
            ShadowToast.reset()
            manager.saveCredentials(credentials!!)
            onLoginResult.invoke(loginManager, result)
            shadowOf(Looper.getMainLooper()).idle()
            // The result names the failing case. Kept results leave the user signed in without a
            // toast; every other result clears the credentials and shows one.
            assertEquals("$result", result in kept, loginManager.isUserLoggedIn(catalog))
            assertEquals("$result", result in kept, ShadowToast.getLatestToast() == null)
        }

        // The catalog, in front, answers a max-devices result with its dialog.
        LoginReceiver.sendBroadcastLoginResult(app, LoginResult.MAX_DEVICES_REACHED)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(AppHost.findByText(dialog.window!!.decorView, app.getString(R.string.vpm_toast_max_devices_reached)))
    }
}
