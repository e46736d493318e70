package com.pelmefen.iltirreno

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app the way its host does, under Robolectric: the manifest's launcher activity with the real
 * Application, the main looper running, and each activity the app starts in turn. For every screen it prints
 * the visible texts and writes target/screens/NN-Activity.png. -Dtaps=A,B clicks the views showing those texts,
 * in turn, as a user would (each on the screen on top); a screen that finishes hands its result back to the one
 * that started it. Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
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
        val callers = mutableMapOf<Activity, Activity?>()
        while (intent != null && shown < 20) {
            val caller = AppHost.top()
            callers[AppHost.launch(app, intent)] = caller
            intent = AppHost.nextActivity(app)
            val activity = AppHost.top() ?: break
            show(activity, ++shown)
            // A tap that opens no screen (a tab, a closing screen) leaves the next tap to the screen then on top.
            while (intent == null) {
                val text = taps.removeFirstOrNull() ?: break
                val top = AppHost.top() ?: break
                AppHost.runUntil { AppHost.findByText(top.window.decorView, text) != null }
                AppHost.findByText(top.window.decorView, text)?.let { AppHost.tap(it) }
                intent = AppHost.nextActivity(app)
                // A screen that finished hands its result to the one that started it, on top again, as the system does.
                val back = AppHost.top()
                if (intent == null && top.isFinishing && back != null && back === callers[top]) {
                    AppHost.returnResult(back, top.intent, top)
                    show(back, ++shown)
                }
            }
        }
    }

    private fun show(activity: Activity, index: Int) {
        val name = activity.javaClass.simpleName
        println("== Screen $index: $name")
        AppHost.texts(activity.window.decorView).forEach { println("   $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            AppHost.texts(dialog).forEach { println("   [dialog] $it") }
        }
        val view = activity.window.decorView
        if (view.width > 0 && view.height > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(screens, "%02d-%s.png".format(index, name)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
