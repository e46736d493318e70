/*
 * Drives CatalogActivity and the screens around it with Robolectric. launch builds whichever
 * activity an intent names through setup and visible. openCatalog starts AppHost, sets the
 * magazine to ILTIRRENO and opens the catalog. coverColours reads the centre pixel of each visible
 * cover. The tests go from the splash through the magazine chooser to covers and prices, then open
 * each drawer entry and check the fragment or intent it leads to. The last test filters the latest
 * issues with the search view and reloads the catalog.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueMainAdapter
import com.pelmefen.abiviewersdk.catalog.fragments.HomeFragment
import com.pelmefen.abiviewersdk.catalog.fragments.MyLibraryIssueFragment
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.listeners.OnCatalogDataSetChangeListener
import com.pelmefen.abiviewersdk.sdk.magazineChooser.ChoiceMagazineActivity
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager
import com.pelmefen.abiviewersdk.sdk.settings.activity.SettingsActivity
import com.pelmefen.abiviewersdk.sdk.splash.activity.SplashActivity
import com.pelmefen.abiviewersdk.ui.BaseWebViewActivity
import com.pelmefen.abiviewersdk.userContent.bookmark.fragment.ArchiveFragment
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class CatalogActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The intent must name its component, or the !! throws. asSubclass throws for a class that is
     * not an Activity. setup and visible leave the activity resumed and laid out.
     */
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().visible().get()

    private fun openCatalog(): CatalogActivity {
        AppHost.start(app)
        // Setting the magazine before launch opens the catalog on ILTIRRENO directly.
        MagazineDataManager.getInstance().setMagazineId(app, "ILTIRRENO")
        return launch(Intent(app, CatalogActivity::class.java)) as CatalogActivity
    }

    /** The centre colour of each cover shown. */
    private fun coverColours(activity: Activity) = AppHost.views(activity.window.decorView)
        .filter { it.id == R.id.ctl_newsstand_issue_cover && it.isShown }
        .map { ((it as ImageView).drawable as? BitmapDrawable)?.bitmap?.let { b -> b.getPixel(b.width / 2, b.height / 2) } }

    @Test
    fun splashFetchesTheCatalogAndTheChosenMagazineOpensItWithCovers() {
        AppHost.start(app)
        // The splash fetches the catalog and then starts the chooser, which is awaited with a
        // longer wait.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val chooser = launch(AppHost.nextActivity(app, 30)!!)
        assertTrue(chooser is ChoiceMagazineActivity)
        // The catalog fetched by the splash holds seven issues.
        assertEquals(7, CatalogDataManager.getInstance().getIssueList(app).size)

        // Tapping the magazine's name stores it as the chosen magazine.
        AppHost.tap(AppHost.findByText(chooser.window.decorView, "ILTIRRENO")!!)
        assertEquals("ILTIRRENO", MagazineDataManager.getInstance().getMagazineId(app))
        val catalog = launch(AppHost.nextActivity(app)!!)
        assertEquals("ILTIRRENO", catalog.findViewById<TextView>(R.id.actionbar_title).text)
        // Today's Livorno and Pisa issues, with the stand-in's covers in their editions' colours and the store's prices.
        val covers = listOf(Color.parseColor("#1565C0"), Color.parseColor("#2E7D32"))
        assertTrue(AppHost.runUntil(30) { coverColours(catalog) == covers })
        // Exactly two views show the price text, one per cover.
        assertTrue(AppHost.runUntil { AppHost.texts(catalog.window.decorView).count { it == "1,50 €" } == 2 })
    }

    @Test
    fun drawerEntriesOpenTheirScreensAndActions() {
        val catalog = openCatalog()
        // Opens the drawer without its slide, taps the entry whose text is the given string and
        // returns the fragment then in the frame. Entries that start an activity leave that
        // fragment unchanged, and their return value is ignored.
        fun pick(title: Int): Fragment? {
            catalog.findViewById<DrawerLayout>(R.id.catalog_drawer_layout).openDrawer(GravityCompat.START, false)
            shadowOf(Looper.getMainLooper()).idle()
            AppHost.tap(AppHost.findByText(catalog.findViewById(R.id.catalog_drawer), catalog.getString(title))!!)
            shadowOf(Looper.getMainLooper()).idle()
            return catalog.supportFragmentManager.findFragmentById(R.id.catalog_frame_layout)
        }
        assertTrue(pick(R.string.ctl_drawer_my_library) is MyLibraryIssueFragment)
        assertEquals(catalog.getString(R.string.ctl_drawer_my_library), catalog.supportActionBar?.title)
        // Home's magazine title no longer shows.
        assertNull(AppHost.findByText(catalog.findViewById(R.id.toolbar), "ILTIRRENO"))
        assertTrue(pick(R.string.ctl_drawer_archive) is ArchiveFragment)
        assertTrue(pick(R.string.ctl_drawer_home) is HomeFragment)

        // Settings starts an activity instead of replacing the fragment.
        pick(R.string.vpm_settings_settings_title)
        assertEquals(SettingsActivity::class.java.name, AppHost.nextActivity(app)?.component?.className)
        pick(R.string.ctl_drawer_tour)
        val tour = AppHost.nextActivity(app)!!
        assertEquals(BaseWebViewActivity::class.java.name, tour.component?.className)
        assertEquals("https://www.newspaper.example/utility/contact", tour.getStringExtra("webview_url"))
        pick(R.string.vpm_settings_item_contact_us_title)
        // The contact entry's intent carries the mail intent inside EXTRA_INTENT, as a chooser
        // does.
        val mail = AppHost.nextActivity(app)?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals(listOf("support@newspaper.example"), mail?.getStringArrayExtra(Intent.EXTRA_EMAIL)?.toList())
    }

    @Test
    fun searchFiltersTheLatestIssuesAndReloadFetchesTheCatalogAgain() {
        val catalog = openCatalog()
        val all = listOf("ILTIRRENO-LI-3", "ILTIRRENO-PI-3", "ILTIRRENO-LI-2", "ILTIRRENO-PI-2", "ILTIRRENO-LI-1")
        // Page 1 of the magazine pager lists the five latest issues, in any order.
        catalog.findViewById<ViewPager2>(R.id.ctl_newsstand_magazine_view_pager).currentItem = 1
        assertTrue(AppHost.runUntil(30) { AppHost.shownIssueIds(catalog)?.toSet() == all.toSet() })

        val menu = catalog.findViewById<Toolbar>(R.id.toolbar).menu
        val search = menu.findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("PI-", true)
        assertEquals(setOf("ILTIRRENO-PI-3", "ILTIRRENO-PI-2"), AppHost.shownIssueIds(catalog)?.toSet())
        search.collapseActionView()
        assertTrue(AppHost.runUntil { AppHost.shownIssueIds(catalog)?.toSet() == all.toSet() })
        // A cell's menu tapped while the list is being replaced by a shorter one still opens.
        val cells = AppHost.views(catalog.window.decorView).filterIsInstance<RecyclerView>().first { (it.adapter as? NewsstandIssueMainAdapter)?.itemCount == all.size }
        (cells.adapter as NewsstandIssueMainAdapter).updateDataSet(emptyList())
        // Taps the overflow of the first cell still attached, although the adapter now holds no
        // items.
        AppHost.tap(cells.findViewById(R.id.ctl_newsstand_issue_overflow))
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu())

        var updated = false
        CatalogDataManager.getInstance().addOnDataSetChangeListener(object : OnCatalogDataSetChangeListener {
            override fun onUpdateStart() {}
            override fun onUpdateFinish(hasAnyChanged: Boolean) { updated = hasAnyChanged }
        })
        // The reload runs like a toolbar tap, and the listener hears hasAnyChanged as true.
        menu.performIdentifierAction(R.id.catalog_fragment_reload, 0)
        assertTrue(AppHost.runUntil { updated })
    }
}
