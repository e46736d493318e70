/*
 * Runs whole issue downloads from the catalog on a fixed 360x640 dp xhdpi screen. startCatalog
 * launches the app as a user would. Because the sandbox keeps singletons between tests, it first
 * deletes the issue under test, then waits until the catalog knows the issue and its folder is
 * gone. download calls the catalog's download action and returns the access flag passed to
 * PurchaseLimboActivity, and on turns a lambda into a listener. The tests cover a full download
 * (stages, files, search, library, summary, delete), pause and resume, refusal when signed out or
 * for a paid issue, and a descriptor that cannot be saved.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.activity

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.core.filesystem.IIssueFileSystemDescriptor
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState.State
import com.pelmefen.abiviewersdk.issue.datamanager.listeners.OnIssueLocalStateChangeListener
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManager
import com.pelmefen.abiviewersdk.issue.download.enums.Stages
import com.pelmefen.abiviewersdk.issue.download.interfaces.IIssueDownloadManagerCallbacks
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.magazineChooser.ChoiceMagazineActivity
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CatalogIssueDownloadTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun state(id: String) = IssueDataManager.getInstance().getIssueLocalState(id).state

    private fun files(id: String) = FileManager.getInstance().getIssueFilesystemDescriptor(id)

    /**
     * The catalog as the app starts it (the newspaper chosen), with [issueId] not on the device: the sandbox
     * keeps the app's singletons between tests.
     */
    private fun startCatalog(issueId: String): CatalogActivity {
        AppHost.start(app)
        IssueDataManager.getInstance().deleteIssue(app, issueId)
        AppHost.launch(app, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Depending on earlier runs, the app lands on either the chooser or the catalog. ILTIRRENO
        // is tapped only where it appears.
        AppHost.follow(app) { AppHost.top().let { it is ChoiceMagazineActivity || it is CatalogActivity } }
        AppHost.findByText(AppHost.top()!!.window.decorView, "ILTIRRENO")?.let { AppHost.tap(it) }
        assertTrue(AppHost.follow(app) { AppHost.top() is CatalogActivity && CatalogDataManager.getInstance().getIssueById(app, issueId) != null })
        // The result is ignored; the wait only gives the deletion's file removal time to finish.
        AppHost.runUntil { !files(issueId).getFileIssueSQLite().parentFile!!.exists() }
        return AppHost.top() as CatalogActivity
    }

    /**
     * Signs in only when needed, because the login state survives between tests.
     */
    private fun CatalogActivity.signedIn() = apply { if (!LoginManager.getInstance().isUserLoggedIn(this)) AppHost.signIn(this) }

    /** The catalog's download action; the purchase screen it opens is told whether access was granted. */
    private fun CatalogActivity.download(id: String): Boolean {
        // The action always ends in the purchase screen, which is asserted. A missing
        // EXTRA_ISSUE_AUTH counts as false.
        actionIssueDownload(id)
        val intent = AppHost.nextActivity(app)!!
        assertEquals(PurchaseLimboActivity::class.java.name, intent.component?.className)
        return intent.getBooleanExtra(PurchaseLimboActivity.EXTRA_ISSUE_AUTH, false)
    }

    /** A listener of type T whose [method] calls pass their arguments to [call]. */
    private inline fun <reified T> on(method: String, crossinline call: (Array<Any?>) -> Unit): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, m, args ->
            when (m.name) {
                // Matched calls pass their argument array on. equals answers by identity, so
                // unregistering the same proxy works. Any other method returns null, so only
                // methods with an object or Unit result can be answered.
                method -> call(args)
                "equals" -> proxy === args[0]
                else -> null
            }
        } as T

    @Test
    fun signedInAFreeIssueDownloadsThroughEveryStageIsSummarisedAndDeleted() {
        val catalog = startCatalog(FREE).signedIn()
        val stages = mutableListOf<String>()
        IssueDownloadManager.getInstance().registerForNotifications(on<IIssueDownloadManagerCallbacks>("onIssueDownloadStageFinish") {
            // The arguments are the issue id, the stage and the result, for example "STAGE1
            // COMPLETE".
            if (it[0] == FREE) stages.add("${it[1]} ${it[2]}")
        })

        assertTrue(catalog.download(FREE))
        assertTrue(AppHost.runUntil(30) { state(FREE) == State.DOWNLOADED })
        // Every stage, in declaration order, completed exactly once for this issue.
        assertEquals(Stages.values().map { "$it COMPLETE" }, stages)
        assertEquals(catalog.getString(R.string.vpm_catalog_issue_download_completed_message), ShadowToast.getTextOfLatestToast())
        val f = files(FREE)
        val pages = listOf("p1", "p2", "p3", "p4")
        // Fifteen files: four pages, four thumbs at THUMB_SIZE, three stories, the issue database,
        // the search index, one audio file in e1 and two images in e2.
        val expected = pages.map { f.getPageFile(it) } + pages.map { f.getThumbFile(it, IIssueFileSystemDescriptor.THUMB_SIZE, false) } +
                listOf("s1", "s2", "s3").map { f.getStoryFile(it) } + f.getFileIssueSQLite() + f.getFileSearchIndexSQLite()!! +
                File(f.getExtraDir("e1", false), "audio.wav") + listOf("image1.png", "image2.png").map { File(f.getExtraDir("e2", false), it) }
        // Listing only the missing files makes a failure name them.
        assertEquals(emptyList<File>(), expected.filterNot { it.exists() })
        // The search index finds "ponte" only on page p2.
        assertEquals(listOf("p2"), IssueDataManager.getInstance().performSearchTerm(FREE, "ponte")?.getPageList()?.map { it.id })

        val label = catalog.viewModel.getIssueLabel(catalog, FREE)!!
        catalog.findViewById<DrawerLayout>(R.id.catalog_drawer_layout).openDrawer(catalog.findViewById<View>(R.id.catalog_drawer), false)
        // A condition that never holds just lets the looper run for the full wait while the drawer
        // settles.
        AppHost.runUntil(1) { false }
        AppHost.tap(AppHost.findByText(catalog.window.decorView, catalog.getString(R.string.ctl_drawer_my_library))!!)
        // My library shows the issue's label together with its read action.
        assertTrue(AppHost.runUntil { AppHost.texts(catalog.window.decorView).containsAll(listOf(label, catalog.getString(R.string.vpm_catalog_issue_menu_read))) })

        catalog.actionIssueShowSummary(FREE)
        val summary = AppHost.texts(AppHost.launch(app, AppHost.nextActivity(app)!!).window.decorView)
        // The first text is skipped; the rest are the label and the summary lines.
        assertEquals(listOf(label, "Livorno, ieri\n• Primo piano\n• Cronaca"), summary.drop(1))

        val page = IssueDataManager.getInstance().getIssueContext(FREE)!!.pageList!!.first()
        // A bookmark is added so the delete can be shown to remove the issue's bookmarks too.
        assertNotNull(UserContentDataManager.getInstance().addBookmarkFor(page))
        catalog.actionIssueDelete(FREE)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.runUntil { state(FREE) == State.NOT_DOWNLOADED && !f.getFileIssueSQLite().parentFile!!.exists() })
        assertTrue(UserContentDataManager.getInstance().getBookmarksForIssue(FREE).isEmpty())
    }

    @Test
    fun pauseStopsTheDownloadAndANewDownloadResumesIt() {
        val catalog = startCatalog(INSERT).signedIn()
        // Pauses as soon as the download turns DOWNLOADING_READABLE. The listener is removed once
        // READABLE is reached, so the later resume is not paused again.
        val pauseWhenReadable = on<OnIssueLocalStateChangeListener>("onStateChange") {
            val state = it[0] as IIssueLocalState?
            if (state?.issueId == INSERT && state.state == State.DOWNLOADING_READABLE) catalog.actionIssueDownloadPause(INSERT)
        }
        IssueDataManager.getInstance().registerForIssueLocalStateChange(pauseWhenReadable)
        assertTrue(catalog.download(INSERT))
        assertTrue(AppHost.runUntil(30) { state(INSERT) == State.READABLE })
        IssueDataManager.getInstance().unregisterForIssueLocalStateChange(pauseWhenReadable)
        // Waits with no condition so any download still running would have time to change the
        // state.
        AppHost.runUntil(2) { false }
        assertEquals(State.READABLE, state(INSERT))
        // The pages were written before the pause took hold, but the search index was not.
        assertTrue(files(INSERT).getPageFile("p4").exists())
        assertFalse(files(INSERT).getFileSearchIndexSQLite()!!.exists())

        // A second download resumes and completes, and the search index appears.
        assertTrue(catalog.download(INSERT))
        assertTrue(AppHost.runUntil(30) { state(INSERT) == State.DOWNLOADED })
        assertTrue(files(INSERT).getFileSearchIndexSQLite()!!.exists())
    }

    @Test
    fun signedOutOrForAPaidIssueTheDownloadIsRefusedAndThePurchaseScreenOpens() {
        val catalog = startCatalog(FREE)
        if (LoginManager.getInstance().isUserLoggedIn(catalog)) AppHost.signOut(catalog)
        // Signed out, access is not granted.
        assertFalse(catalog.download(FREE))
        AppHost.signIn(catalog)
        // Signed in, a paid issue is still refused.
        assertFalse(catalog.download(PAID))
        // Waits before checking that neither issue started downloading.
        AppHost.runUntil(2) { false }
        assertEquals(listOf(State.NOT_DOWNLOADED, State.NOT_DOWNLOADED), listOf(state(FREE), state(PAID)))
        assertFalse(files(PAID).getFileIssueSQLite().exists())
    }

    @Test
    fun aDescriptorThatCannotBeSavedTellsTheListenersTheIssueIsNotDownloaded() {
        val catalog = startCatalog(FREE).signedIn()
        val heard = mutableListOf<State?>()
        IssueDataManager.getInstance().registerForIssueLocalStateChange(on<OnIssueLocalStateChangeListener>("onStateChange") {
            heard.add((it[0] as IIssueLocalState?)?.state)
        })
        // A file where the issue's folder goes: the descriptor download fails.
        val folder = files(FREE).getFileIssueSQLite().parentFile!!.apply { writeText("") }
        assertTrue(catalog.download(FREE))
        // The result is ignored; the assertion below checks what was heard.
        AppHost.runUntil { heard.size == 2 }
        // The file is removed before the assertion, so it is gone whether or not the assertion
        // passes.
        folder.delete()
        // Listeners hear DOWNLOADING and then NOT_DOWNLOADED.
        assertEquals(listOf(State.DOWNLOADING, State.NOT_DOWNLOADED), heard)
    }

    companion object {
        /**
         * FREE is used for full downloads and refusals, INSERT for pause and resume, and PAID for
         * the paid refusal.
         */
        const val FREE = "ILTIRRENO-LI-2"
        const val INSERT = "ILTIRRENO-SB-1"
        const val PAID = "ILTIRRENO-LI-1"
    }
}
