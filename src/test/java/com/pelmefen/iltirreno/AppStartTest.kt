/*
 * Checks, under Robolectric, that the manifest's launcher activity starts ChoiceMagazineActivity,
 * and that tapping the view showing ILTIRRENO there starts a CatalogActivity whose screen shows
 * that name.
 */
package com.pelmefen.iltirreno

import android.app.Activity
import com.pelmefen.abiviewersdk.sdk.catalog.activity.CatalogActivity
import com.pelmefen.abiviewersdk.sdk.magazineChooser.ChoiceMagazineActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun theManifestsLauncherLeadsThroughTheChooserToTheCatalog() {
        val app = RuntimeEnvironment.getApplication()
        // Application here is this package's class, not android.app.Application, so this checks
        // that the app's own application class was built.
        assertTrue(app is Application)
        AppHost.start(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Only the class name is taken from the launch intent, so the test follows whichever
        // activity the manifest marks as the launcher.
        Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup()

        val chooserIntent = AppHost.nextActivity(app)!!
        assertEquals(ChoiceMagazineActivity::class.java.name, chooserIntent.component!!.className)
        val chooser = Robolectric.buildActivity(ChoiceMagazineActivity::class.java, chooserIntent).setup().get()
        // If no view shows this text, the !! fails the test with a NullPointerException.
        AppHost.tap(AppHost.findByText(chooser.window.decorView, "ILTIRRENO")!!)

        val catalogIntent = AppHost.nextActivity(app)!!
        assertEquals(CatalogActivity::class.java.name, catalogIntent.component!!.className)
        val catalog = Robolectric.buildActivity(CatalogActivity::class.java, catalogIntent).setup().get()
        assertTrue(AppHost.texts(catalog.window.decorView).contains("ILTIRRENO"))
    }
}
