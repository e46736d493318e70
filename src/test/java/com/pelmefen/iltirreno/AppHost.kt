package com.pelmefen.iltirreno

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManagerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/**
 * The host's part of a run under Robolectric, shared by the launcher and the tests: the stand-in server runs,
 * the user grants the notification permission, the system creates the bound services the app binds, the main
 * looper runs, and a finger taps what the screen shows.
 */
object AppHost {

    fun start(app: Application) {
        StubServer.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val component = ComponentName(app, IssueDownloadManagerService::class.java)
        val service = Robolectric.buildService(IssueDownloadManagerService::class.java, Intent().setComponent(component)).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent().setComponent(component)))
    }

    /** Runs the main looper until [done] holds or [seconds] pass; background threads go on meanwhile. */
    fun runUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** The next activity the app starts within [seconds], or null. */
    fun nextActivity(app: Application, seconds: Int = 10): Intent? {
        var intent: Intent? = null
        runUntil(seconds) { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent
    }

    /** Clicks the view as a finger would: the nearest clickable ancestor, or the list row it sits in. */
    fun tap(view: View) {
        var v: View = view
        while (true) {
            val parent = v.parent
            if (parent is AdapterView<*>) { parent.performItemClick(v, parent.getPositionForView(v), 0); return }
            if (v.isClickable || parent !is View) { v.performClick(); return }
            v = parent
        }
    }

    fun findByText(view: View, text: String): View? = when {
        view is TextView && view.text?.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findByText(view.getChildAt(it), text) }
        else -> null
    }

    /** The texts a person sees, in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
