/*
 * Tests how IssueDataManager tracks an issue's local state and how it builds the relation lists of
 * an issue context. The first test feeds download callbacks straight into the singleton manager.
 * It records every onStateChange through a registered listener and reads the stored state back
 * from the local issue SQLite file after each step. The second test writes rows into an issue
 * database through SQLiteOpenHelperIssue. It then checks that getIssueContext returns the pages
 * and stories linked by the join tables. Both tests call AppHost.start before touching the
 * manager.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.data

import android.database.sqlite.SQLiteDatabase
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState.State
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.issue.datamanager.listeners.OnIssueLocalStateChangeListener
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.SQLiteOpenHelperIssue
import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult
import com.pelmefen.abiviewersdk.issue.download.enums.Stages
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IssueDataManagerTest {

    @Test
    fun downloadEventsMoveTheIssueThroughItsLocalStatesAndPersistThem() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.start(app)
        val manager = IssueDataManager.getInstance()
        val id = "LOCAL-1"
        // Each entry pairs a state with its downloadProgress. The progress is -1 when the listener
        // receives a null state.
        val seen = mutableListOf<Pair<State?, Int>>()
        manager.registerForIssueLocalStateChange(object : OnIssueLocalStateChangeListener {
            override fun onStateChange(state: IIssueLocalState?) { seen.add(state?.state to (state?.downloadProgress ?: -1)) }
            override fun onDownloadProgressChange(state: IIssueLocalState?) {}
            override fun onRasterDownloaded(issueId: String?) {}
            override fun onPageDownloaded(issueId: String?, page: IPage?) {}
            override fun onStoryDownloaded(issueId: String?, story: IStory?) {}
            override fun onExtraDownloaded(issueId: String?, extra: IExtraContent?) {}
        })
        // Opens the local issue database read-only on every call and returns the stored state for
        // id, or null when there is no row. The manager must already have created the file,
        // because the !! throws on a null file.
        fun persisted() = SQLiteDatabase.openDatabase(FileManager.getInstance().getLocalIssueSQLiteFile(false)!!.path, null, SQLiteDatabase.OPEN_READONLY)
            .use { IssueLocalStateDataSource().selectAllIssueLocalState(it)[id]?.state }

        assertEquals(State.NOT_DOWNLOADED, manager.getIssueLocalState(id).state)
        // STAGE2 finishes before STAGE1 here. Together the two calls add a single entry,
        // DOWNLOADING_READABLE with progress 0, as the final check on seen expects.
        manager.onIssueDownloadStageFinish(id, Stages.STAGE2, DownloadStageResult.COMPLETE)
        manager.onIssueDownloadStageFinish(id, Stages.STAGE1, DownloadStageResult.COMPLETE)
        // Progress goes to onDownloadProgressChange, which the listener ignores, so this call adds
        // nothing to seen. Its last argument, 40, is the downloadProgress that the next two
        // recorded states carry.
        manager.onIssueDownloadProgressChanged(id, 10, 4, 40)
        // Pausing at this point moves the issue to READABLE, and that state is already on disk
        // when read back.
        manager.onIssueDownloadPause(id)
        assertEquals(State.READABLE, persisted())
        manager.onIssueDownloadComplete(id)
        assertEquals(State.DOWNLOADED, persisted())

        // The directory of extra e1 is taken before deletion so the test can wait for it to
        // disappear afterwards.
        val dir = FileManager.getInstance().getIssueFilesystemDescriptor(id).getExtraDir("e1", true)
        manager.deleteIssue(app, id)
        assertEquals(State.NOT_DOWNLOADED, persisted())
        // The stored state changes at once, but the files go away later, so this polls. runUntil
        // returns whether the condition became true.
        assertTrue(AppHost.runUntil { !dir.exists() })
        assertEquals(listOf(State.DOWNLOADING_READABLE to 0, State.READABLE to 40, State.DOWNLOADED to 40, State.NOT_DOWNLOADED to 0), seen)

        // What the catalog's cell shows: a progress bar while downloading, reading once readable.
        val flags = State.values().associateWith { IssueLocalState("x").setState(it).let { s -> s.isDownloading to s.isReadable } }
        // The six pairs follow State.values() order, so adding or reordering constants changes
        // this list. Only one state is both downloading and readable, and the first and last are
        // neither.
        assertEquals(listOf(false to false, true to false, true to true, false to true, false to true, false to false), flags.values.toList())
    }

    @Test
    fun theIssueContextKeepsEveryPageAndStoryARelationNames() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.start(app)
        val id = "RELATIONS-1"
        // Parent folders are created first so the helper can create the database file at that
        // path.
        val file = FileManager.getInstance().getIssueFilesystemDescriptor(id).getFileIssueSQLite().apply { parentFile!!.mkdirs() }
        // Story s1 spans pages p1 and p2, page p1 holds stories s1 and s2, index item i1 names both pages and stories.
        SQLiteOpenHelperIssue(app, file, 1).writableDatabase.use { db ->
            listOf("INSERT INTO page (id, position, width, height, raster) VALUES ('p1', 1, 1, 1, 0), ('p2', 2, 1, 1, 0)",
                "INSERT INTO story (id, position) VALUES ('s1', 1), ('s2', 2)",
                "INSERT INTO story_page (story_id, page_id) VALUES ('s1', 'p1'), ('s1', 'p2'), ('s2', 'p1')",
                "INSERT INTO index_item (id, position, summary) VALUES ('i1', 1, 0)",
                "INSERT INTO index_item_page (index_item_id, page_id) VALUES ('i1', 'p1'), ('i1', 'p2')",
                "INSERT INTO index_item_story (index_item_id, story_id) VALUES ('i1', 's1'), ('i1', 's2')").forEach(db::execSQL)
        }
        // The cast to IssueContext is needed because pageListForStoryIdMap is read directly.
        val context = IssueDataManager.getInstance().getIssueContext(id) as IssueContext
        // Insertion order and position order agree for both pages and stories, so each expected
        // list is p1, p2 or s1, s2.
        assertEquals(listOf("p1", "p2"), context.pageListForStoryIdMap["s1"]?.map { it.id })
        assertEquals(listOf("s1", "s2"), context.getStoryListForPage("p1")?.map { it.id })
        assertEquals(listOf("p1", "p2"), context.getPageListForIndexItem("i1")?.map { it.id })
        assertEquals(listOf("s1", "s2"), context.getStoryListForIndexItem("i1")?.map { it.id })
    }
}
