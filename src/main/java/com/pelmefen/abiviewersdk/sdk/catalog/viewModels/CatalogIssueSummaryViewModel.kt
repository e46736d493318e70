package com.pelmefen.abiviewersdk.sdk.catalog.viewModels

import android.content.Context
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.ui.BaseViewModel

class CatalogIssueSummaryViewModel : BaseViewModel() {

    var issueId: String? = null

    fun getIssue(context: Context): IIssue? = issueId?.let { CatalogDataManager.getInstance().getIssueById(context, it) }

    /**
     * The issue's teaser, then, once its database is on the device, the headings of its summary
     * entries (index items marked summary), one a line.
     */
    fun getSummary(context: Context): String {
        val id = issueId ?: return ""
        val entries = if (FileManager.getInstance().getIssueFilesystemDescriptor(id).getFileIssueSQLite().exists()) {
            IssueDataManager.getInstance().getIssueContext(id)?.indexItemList.orEmpty().filter { it.isSummary }.map { "• ${it.heading}" }
        } else emptyList()
        return (listOfNotNull(getIssue(context)?.teaser) + entries).joinToString("\n")
    }
}
