/*
 * Works the app's settings screen from the catalog drawer and checks what each item starts, then
 * the test catalog switch. tap finds a view by its text, taps it and returns the intent of any
 * activity started next. open checks that this intent names the expected class and then launches
 * it, and shows waits for a text to appear. The first test checks the list's texts in order, the
 * web pages, the mail, store and app-settings intents, subscriptions, and signing in and out. The
 * second checks that the test catalog replaces the configured tabs with one tab of every issue and
 * later restores them.
 */
package com.pelmefen.abiviewersdk.sdk.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.tabs.TabLayout
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.catalog.activity.CatalogActivity
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager
import com.pelmefen.abiviewersdk.sdk.settings.activity.SettingsActivity
import com.pelmefen.abiviewersdk.sdk.settings.activity.SubscriptionsActivity
import com.pelmefen.iltirreno.AppHost
import com.pelmefen.iltirreno.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen shows the whole settings list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h960dp")
class SettingsJobTest {

    private val app = RuntimeEnvironment.getApplication() as Application

    /** Taps the view showing [text] and gives the activity the app starts then, if any. */
    private fun tap(activity: Activity, text: String): Intent? {
        AppHost.tap(AppHost.findByText(activity.window.decorView, text)!!)
        // Gives null when the tap started no activity, which the Restore purchases check expects.
        return AppHost.nextActivity(app, 3)
    }

    private fun <T : Activity> open(intent: Intent?, type: Class<T>): T {
        // Comparing class names first gives a readable failure before the !! or the cast could
        // throw.
        assertEquals(type.name, intent?.component?.className)
        // type.cast throws ClassCastException if the launched activity is of another class.
        return type.cast(AppHost.launch(app, intent!!))!!
    }

    private fun shows(activity: Activity, text: String) = AppHost.runUntil { AppHost.findByText(activity.window.decorView, text) != null }

    /**
     * Finds the first WebView in the tree, or null while there is none yet.
     */
    private fun webView(view: View): WebView? = AppHost.views(view).filterIsInstance<WebView>().firstOrNull()

    @Test
    fun fromTheCatalogTheSettingsListOpensAndEachItemDoesWhatItsHandlerSays() {
        AppHost.start(app)
        MagazineDataManager.getInstance().setMagazineId(app, "ILTIRRENO")
        AppHost.launch(app, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val catalog = open(AppHost.nextActivity(app), CatalogActivity::class.java)
        // Signed out, so the list shows Log in at its fixed place and the sign-in step at the end
        // starts from that state.
        if (LoginManager.getInstance().isUserLoggedIn(catalog)) AppHost.signOut(catalog)
        val drawer = catalog.findViewById<DrawerLayout>(R.id.catalog_drawer_layout)
        // Passing false opens the drawer without animation, so its items can be tapped at once.
        drawer.openDrawer(Gravity.START, false)
        // The drawer's Tour opens the tutorial page in the web view activity.
        val tour = AppHost.launch(app, tap(catalog, "Tour")!!)
        assertEquals(app.tutorialLink, shadowOf(webView(tour.window.decorView)).lastLoadedUrl)
        // The drawer is opened again before its Settings item is tapped.
        drawer.openDrawer(Gravity.START, false)
        val settings = open(tap(catalog, "Settings"), SettingsActivity::class.java)
        // texts must return exactly these strings in this order, the header and then the items, so
        // a hidden, missing or extra item fails.
        assertEquals(
            listOf("Settings", "Log in", "Subscriptions", "Restore purchases", "FAQ", "Privacy policy", "Terms and conditions",
                "Contact us", "Rate the app", "Test catalog", "Reset app data"),
            AppHost.texts(settings.window.decorView)
        )

        // Web items open their configured pages; Back returns to the list.
        for ((item, url) in listOf("FAQ" to app.settingsFAQActionUrl, "Privacy policy" to app.settingsPrivacyActionUrl,
            "Terms and conditions" to app.settingsTermsActionUrl)) {
            AppHost.tap(AppHost.findByText(settings.window.decorView, item)!!)
            // The page opens inside the settings screen itself, so the wait is for a WebView to
            // appear in its own tree.
            assertTrue(AppHost.runUntil { webView(settings.window.decorView) != null })
            assertEquals(url, shadowOf(webView(settings.window.decorView)).lastLoadedUrl)
            settings.onBackPressed()
            assertTrue(shows(settings, item))
        }

        // Contact us: a mail to the support address with the debug information attached.
        val mail = tap(settings, "Contact us")!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf(app.bugNotificationMail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The attachment is read through the content resolver from the stream URI, and the
        // attachment text is also the assertion's failure message.
        val attachment = app.contentResolver.openInputStream(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.use { it.reader().readText() }
        assertTrue(attachment, attachment.contains("Android"))

        // Rate the app opens the store's details page for the app's package.
        assertEquals("market://details?id=com.pelmefen.iltirreno", tap(settings, "Rate the app")!!.dataString)
        val reset = tap(settings, "Reset app data")!!
        // Reset app data opens the system's details screen for the app's package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.pelmefen.iltirreno", reset.action to reset.dataString)
        // Restore purchases must start no activity.
        assertEquals(null, tap(settings, "Restore purchases"))

        // Subscriptions: the editions; with in-app purchase off an edition opens the external subscription page.
        val subscriptions = open(tap(settings, "Subscriptions"), SubscriptionsActivity::class.java)
        assertTrue(shows(subscriptions, "Livorno"))
        // Tapping an edition opens the external subscription page.
        assertEquals(app.subscriptionExternalLink, tap(subscriptions, "Pisa")!!.dataString)
        // Finished so that the later taps reach the settings screen again.
        subscriptions.finish()

        // Log in signs the stand-in's user in (the row then shows the user), Log out signs out.
        AppHost.tap(AppHost.findByText(settings.window.decorView, "Log in")!!)
        // follow waits, through the sign-in activities the tap starts, until the row shows the
        // signed-in user's name.
        assertTrue(AppHost.follow(app) { AppHost.findByText(settings.window.decorView, "Anna Rossi") != null })
        AppHost.tap(AppHost.findByText(settings.window.decorView, "Log out")!!)
        // After Log out, the row reads Log in again, and the next line checks the session is gone
        // too.
        assertTrue(AppHost.follow(app) { AppHost.findByText(settings.window.decorView, "Log in") != null })
        assertTrue(!LoginManager.getInstance().isUserLoggedIn(settings))
    }

    @Test
    fun testCatalogSwitchesTheCatalogToOneTabOfEveryIssueAndBack() {
        // The cast assumes the first screen startApp gives is the catalog.
        val catalog = AppHost.startApp(app) as CatalogActivity
        val tabs = catalog.findViewById<TabLayout>(R.id.ctl_newsstand_magazine_tabs)
        fun titles() = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        // The configured titles are kept so they can be compared after test mode is switched off.
        val configured = titles()
        catalog.findViewById<DrawerLayout>(R.id.catalog_drawer_layout).openDrawer(Gravity.START, false)
        val settings = open(tap(catalog, "Settings"), SettingsActivity::class.java)

        // One tab of every issue, the unpublished one too; a second tap brings back the configured tabs.
        tap(settings, "Test catalog")
        // The tabs change at once on the tap; only the issues shown in them need a wait.
        assertEquals(listOf("All issues"), titles())
        assertTrue(AppHost.runUntil(30) {
            // The shown ids must equal the ids of the catalog list read while test mode is on, and
            // must include ILTIRRENO-LI-4.
            AppHost.shownIssueIds(catalog)?.toSet().let { it == CatalogDataManager.getInstance().getIssueList(app).map { i -> i.id }.toSet() && it.contains("ILTIRRENO-LI-4") }
        })
        tap(settings, "Test catalog")
        assertEquals(configured, titles())
        // Compared with false rather than negated, so a null result from a list not yet filled
        // keeps the wait going instead of passing.
        assertTrue(AppHost.runUntil { AppHost.shownIssueIds(catalog)?.contains("ILTIRRENO-LI-4") == false })
    }
}
