package com.pelmefen.iltirreno

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app the way its host does, under Robolectric: the manifest's launcher activity with the real
 * Application, the main looper running, and each activity the app starts in turn. For every screen it prints
 * the visible texts and writes target/screens/NN-Activity.png. -Dtaps=A,B clicks the views showing those texts,
 * one a screen, as a user would. Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    private val taps = ArrayDeque(System.getProperty("taps", "").split(',').filter { it.isNotBlank() })
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.start(app)
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shown = 0
        while (intent != null && shown < 12) {
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val controller: ActivityController<out Activity> = Robolectric.buildActivity(activityClass, intent).setup().visible()
            intent = runUntilNextActivity(app)
            show(controller.get(), ++shown)
            if (intent == null) taps.removeFirstOrNull()?.let { text ->
                findByText(controller.get().window.decorView, text)?.let { tap(it) }
                intent = runUntilNextActivity(app)
            }
        }
    }

    private fun runUntilNextActivity(app: android.app.Application, seconds: Int = 10): Intent? {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    private fun show(activity: Activity, index: Int) {
        val name = activity.javaClass.simpleName
        println("== Screen $index: $name")
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
        texts(activity.window.decorView).forEach { println("   $it") }
        if (root !== activity.window.decorView) texts(root).forEach { println("   [dialog] $it") }
        val view = activity.window.decorView
        if (view.width > 0 && view.height > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(screens, "%02d-%s.png".format(index, name)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Clicks the view as a finger would: the nearest clickable ancestor, or the list row it sits in. */
    private fun tap(view: View) {
        var v: View = view
        while (true) {
            val parent = v.parent
            if (parent is AdapterView<*>) { parent.performItemClick(v, parent.getPositionForView(v), 0); return }
            if (v.isClickable || parent !is View) { v.performClick(); return }
            v = parent
        }
    }

    private fun findByText(view: View, text: String): View? = when {
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findByText(view.getChildAt(it), text) }
        else -> null
    }
}
