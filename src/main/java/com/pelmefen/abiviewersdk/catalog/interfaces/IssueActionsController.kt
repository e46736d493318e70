package com.pelmefen.abiviewersdk.catalog.interfaces

/**
 * Actions the catalog screens can ask for on an issue.
 */
interface IssueActionsController {
    fun actionIssueRead(issueId: String?)
    fun actionIssueDownload(issueId: String?)
    fun actionIssuePurchase(issueId: String?)
    fun actionIssueDownloadPause(issueId: String?)
    fun actionIssueShowPreview(issueId: String?)
    fun actionIssueDelete(issueId: String?)
    fun actionIssueShowSummary(issueId: String?)
}
