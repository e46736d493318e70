package com.pelmefen.iltirreno

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessagingService
import androidx.viewpager.widget.ViewPager
import com.pelmefen.abiviewersdk.catalog.fragments.AbsNewsstandIssueFragment
import com.pelmefen.abiviewersdk.catalog.fragments.HomeFragment
import com.pelmefen.abiviewersdk.catalog.interfaces.IssueActionsController
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManagerService
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.catalog.activity.CatalogActivity
import com.pelmefen.abiviewersdk.sdk.magazineChooser.ChoiceMagazineActivity
import com.pelmefen.abiviewersdk.sdk.reader.activity.ReaderActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StubServer
import java.time.Duration

/**
 * The host's part of a run under Robolectric, shared by the launcher and the tests: the stand-in server runs,
 * the user grants the notification permission, the system creates the bound services the app binds, the main
 * looper runs, and a finger taps what the screen shows.
 */
object AppHost {

    /** The activities [launch] started, oldest first. */
    private val running = mutableListOf<ActivityController<out Activity>>()

    fun start(app: Application) {
        StubServer.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val component = ComponentName(app, IssueDownloadManagerService::class.java)
        val service = Robolectric.buildService(IssueDownloadManagerService::class.java, Intent().setComponent(component)).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent().setComponent(component)))
        // As on a device, unbinding does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        running.clear()
        // The host's browser, which has no Custom Tabs service.
        val browser = ComponentName(app, HostBrowser::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https"); addDataScheme("http")
        })
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        // FileProvider caches its paths statically: drop the folders of an earlier test's app in this JVM.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = app.packageName + ".fileprovider"; grantUriPermissions = true })
        // The push service gives this device its token.
        val messaging = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single()
        val messagingService = Class.forName(messaging.serviceInfo.name).asSubclass(FirebaseMessagingService::class.java)
        Robolectric.buildService(messagingService).create().get().onNewToken(PUSH_TOKEN)
    }

    const val PUSH_TOKEN = "host-push-token"

    /**
     * Starts [intent] as the system does: the activity the package manager resolves it to, or, for a running
     * single-task activity or a single-top intent, the running one gets it as a new intent.
     */
    fun launch(app: Application, intent: Intent): Activity {
        // The screens that finished are ended first, as the system ends them.
        running.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy() }
        running.removeAll { it.get().isFinishing }
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        val reused = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        running.lastOrNull { reused && it.get().javaClass.name == info.name && !it.get().isFinishing }?.let { return it.pause().newIntent(intent).resume().get() }
        val activityClass = Class.forName(info.name).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup().visible().also { running.add(it) }.get()
    }

    /** The activity on top: the last one started that is not finishing. */
    fun top(): Activity? = running.lastOrNull { !it.get().isFinishing }?.get()

    /** Launches each activity the app starts until [done] holds or [seconds] pass. */
    fun follow(app: Application, seconds: Int = 20, done: () -> Boolean): Boolean = runUntil(seconds) {
        shadowOf(app).nextStartedActivity?.let { launch(app, it) }
        done()
    }

    /** After the host's part ([start]), starts the app from its launcher icon (picking ILTIRRENO if it asks): the catalog. */
    fun startApp(app: Application): Activity {
        start(app)
        launch(app, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        follow(app) { top() is ChoiceMagazineActivity || top() is CatalogActivity }
        if (top() is ChoiceMagazineActivity) tap(findByText(top()!!.window.decorView, "ILTIRRENO")!!)
        follow(app) { top() is CatalogActivity }
        return top()!!
    }

    /**
     * A restart as far as the app can tell: its activities end, Application.onCreate runs again, so the managers
     * open their stores anew, and the app starts from its launcher icon.
     */
    fun restart(app: Application): Activity {
        running.forEach { it.close() }
        app.onCreate()
        return startApp(app)
    }

    /** Signs the stand-in's user in through the app's LoginManager and the host's browser. */
    fun signIn(activity: Activity) {
        LoginManager.getInstance().startLogin(activity)
        check(follow(activity.application) { LoginManager.getInstance().isUserLoggedIn(activity) }) { "sign-in failed" }
    }

    /** Signs the user out through the app's LoginManager and the host's browser. */
    fun signOut(activity: Activity) {
        LoginManager.getInstance().logout(activity)
        check(follow(activity.application) { !LoginManager.getInstance().isUserLoggedIn(activity) }) { "sign-out failed" }
    }

    /**
     * Downloads the free issue [issueId] as the catalog's download action does (signing the stand-in's user in
     * first if needed); true once the issue is DOWNLOADED.
     */
    fun downloadIssue(activity: Activity, issueId: String): Boolean {
        if (!LoginManager.getInstance().isUserLoggedIn(activity)) signIn(activity)
        IssueDataManager.getInstance().downloadIssueStart(activity, issueId, issueId) {}
        return runUntil(30) { IssueDataManager.getInstance().getIssueLocalState(issueId).state == IIssueLocalState.State.DOWNLOADED }
    }

    /** Downloads the free issue [issueId] and opens it as the catalog's read action does: the reader. */
    fun readIssue(catalog: Activity, issueId: String): Activity {
        check(downloadIssue(catalog, issueId)) { "download failed" }
        (catalog as IssueActionsController).actionIssueRead(issueId)
        follow(catalog.application) { top() is ReaderActivity }
        return top()!!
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

    /** Clicks the view as a finger would: the nearest clickable ancestor, or the list row it sits in (its clickable part). */
    fun tap(view: View) {
        var v: View = view
        while (true) {
            val parent = v.parent
            if (parent is AdapterView<*>) { parent.performItemClick(v, parent.getPositionForView(v), 0); return }
            if (v.isClickable || parent !is View) { v.performClick(); return }
            // A list row whose text is not clickable: the row's clickable part (e.g. an issue's cover).
            if (parent is RecyclerView) clickable(v)?.let { it.performClick(); return }
            v = parent
        }
    }

    /** Drags [pager] by [fraction] of its width (negative: towards the next screen), lets go and lets it settle. */
    fun swipe(pager: ViewPager, fraction: Float) {
        pager.beginFakeDrag()
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            pager.fakeDragBy(fraction * pager.width / 10)
        }
        pager.endFakeDrag()
        settle(pager)
    }

    /** Runs a second of frames, in each of which the pager, as it draws, scrolls a step towards its screen. */
    fun settle(pager: ViewPager) = repeat(50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        pager.computeScroll()
    }

    /** Hands [caller] the result [finished] (started by [intent]) ended with, as the system does. */
    fun returnResult(caller: Activity, intent: Intent, finished: Activity) =
        shadowOf(caller).receiveResult(intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)

    private fun clickable(view: View): View? =
        if (view.isClickable) view else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }

    /** Touches the screen at the centre of [view], down then up, as a finger does, and waits out the double-tap time. */
    fun touch(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            val event = MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10L))
    }

    fun findByText(view: View, text: String): View? = when {
        view is TextView && view.text?.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findByText(view.getChildAt(it), text) }
        else -> null
    }

    /** [view] and every view inside it, in layout order. */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** The issue ids the catalog's tab shown lists. */
    fun shownIssueIds(catalog: CatalogActivity): List<String?>? {
        val home = catalog.supportFragmentManager.findFragmentByTag(HomeFragment::class.java.name) ?: return null
        return home.childFragmentManager.fragments.filterIsInstance<AbsNewsstandIssueFragment<*>>()
            .firstOrNull { it.isResumed }?.adapter?.dataSet?.map { it?.id }
    }

    /** The texts a person sees, in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
