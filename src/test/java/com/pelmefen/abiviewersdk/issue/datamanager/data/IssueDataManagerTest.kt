package com.pelmefen.abiviewersdk.issue.datamanager.data

import android.database.sqlite.SQLiteDatabase
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState.State
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.issue.datamanager.listeners.OnIssueLocalStateChangeListener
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
        val seen = mutableListOf<Pair<State?, Int>>()
        manager.registerForIssueLocalStateChange(object : OnIssueLocalStateChangeListener {
            override fun onStateChange(state: IIssueLocalState?) { seen.add(state?.state to (state?.downloadProgress ?: -1)) }
            override fun onDownloadProgressChange(state: IIssueLocalState?) {}
            override fun onRasterDownloaded(issueId: String?) {}
            override fun onPageDownloaded(issueId: String?, page: IPage?) {}
            override fun onStoryDownloaded(issueId: String?, story: IStory?) {}
            override fun onExtraDownloaded(issueId: String?, extra: IExtraContent?) {}
        })
        fun persisted() = SQLiteDatabase.openDatabase(FileManager.getInstance().getLocalIssueSQLiteFile(false)!!.path, null, SQLiteDatabase.OPEN_READONLY)
            .use { IssueLocalStateDataSource().selectAllIssueLocalState(it)[id]?.state }

        assertEquals(State.NOT_DOWNLOADED, manager.getIssueLocalState(id).state)
        manager.onIssueDownloadStageFinish(id, Stages.STAGE2, DownloadStageResult.COMPLETE)
        manager.onIssueDownloadStageFinish(id, Stages.STAGE1, DownloadStageResult.COMPLETE)
        manager.onIssueDownloadProgressChanged(id, 10, 4, 40)
        manager.onIssueDownloadPause(id)
        assertEquals(State.READABLE, persisted())
        manager.onIssueDownloadComplete(id)
        assertEquals(State.DOWNLOADED, persisted())

        val dir = FileManager.getInstance().getIssueFilesystemDescriptor(id).getExtraDir("e1", true)
        manager.deleteIssue(app, id)
        assertEquals(State.NOT_DOWNLOADED, persisted())
        assertTrue(AppHost.runUntil { !dir.exists() })
        assertEquals(listOf(State.DOWNLOADING_READABLE to 0, State.READABLE to 40, State.DOWNLOADED to 40, State.NOT_DOWNLOADED to 0), seen)

        // What the catalog's cell shows: a progress bar while downloading, reading once readable.
        val flags = State.values().associateWith { IssueLocalState("x").setState(it).let { s -> s.isDownloading to s.isReadable } }
        assertEquals(listOf(false to false, true to false, true to true, false to true, false to true, false to false), flags.values.toList())
    }
}
