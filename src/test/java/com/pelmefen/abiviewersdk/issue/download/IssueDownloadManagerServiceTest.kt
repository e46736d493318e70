/*
 * Drives IssueDownloadManager with access values the server does not accept and checks that
 * nothing reaches the disk. The descriptor request reports FAILED through OnIssueDescriptorReady
 * and leaves no issue SQLite file. After the manager's own service connection is told the service
 * disconnected, a repeated request still calls back and leaves the count of bound connections
 * unchanged. A one-page downloadIssue then ends with the issue READABLE and no page file written.
 */
package com.pelmefen.abiviewersdk.issue.download

import android.content.ComponentName
import android.content.ServiceConnection
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueContext
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.data.Page
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.download.enums.IssueDescriptorDownloadResult
import com.pelmefen.abiviewersdk.issue.download.listeners.OnIssueDescriptorReady
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IssueDownloadManagerServiceTest {

    @Test
    fun withoutIssuedAccessValuesNothingIsDownloadedAndTheDownloadPausesOnceRetriesRunOut() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.start(app)
        val issues = IssueDataManager.getInstance()
        val id = "ILTIRRENO-LI-2"
        val files = FileManager.getInstance().getIssueFilesystemDescriptor(id)
        // These are the three access values every request carries. None of them was issued by the
        // server, so every download is refused.
        val forged = mapOf("Key-Pair-Id" to "STANDINKEYPAIR", "Policy" to "e30=", "Signature" to "forged")

        var descriptorResult: IssueDescriptorDownloadResult? = null
        // The callback arrives asynchronously, so it only stores the result for the polling that
        // follows.
        val ready = object : OnIssueDescriptorReady {
            override fun onIssueDescriptorReady(issueId: String, result: IssueDescriptorDownloadResult?) { descriptorResult = result }
        }
        IssueDownloadManager.getInstance().downloadIssueDescriptor(app, id, files, forged, ready)
        assertTrue(AppHost.runUntil { descriptorResult != null })
        assertEquals(IssueDescriptorDownloadResult.FAILED, descriptorResult)
        assertFalse(files.getFileIssueSQLite().exists())

        // Once the service went away, a request binds it for itself and lets that binding go once connected.
        val manager = IssueDownloadManager.getInstance()
        (IssueDownloadManager::class.java.getDeclaredField("mConnection").apply { isAccessible = true }.get(manager) as ServiceConnection)
            .onServiceDisconnected(ComponentName(app, IssueDownloadManagerService::class.java))
        // The count is taken before the request and compared after the callback. Any connection
        // bound for this request must therefore be released by the time the descriptor result
        // arrives.
        val bound = shadowOf(app).boundServiceConnections.size
        descriptorResult = null
        manager.downloadIssueDescriptor(app, id, files, forged, ready)
        assertTrue(AppHost.runUntil { descriptorResult != null })
        assertEquals(bound, shadowOf(app).boundServiceConnections.size)

        // A context holding a single page p1 is enough for downloadIssue to schedule one page
        // download.
        val context = IssueContext(id, false).apply { pageList = listOf(Page("p1", id, 1, "1", 595f, 842f)) }
        IssueDownloadManager.getInstance().downloadIssue(app, id, context, files, forged)
        // The longer wait covers the retries of the refused page request. READABLE is the state a
        // paused download settles in.
        assertTrue(AppHost.runUntil(20) { issues.getIssueLocalState(id).state == IIssueLocalState.State.READABLE })
        assertFalse(files.getPageFile("p1").exists())
    }
}
