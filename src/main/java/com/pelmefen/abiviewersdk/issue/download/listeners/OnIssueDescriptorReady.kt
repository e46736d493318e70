/*
 * Receives the outcome of one issue descriptor download, with the issue's id.
 */
package com.pelmefen.abiviewersdk.issue.download.listeners

import com.pelmefen.abiviewersdk.issue.download.enums.IssueDescriptorDownloadResult

interface OnIssueDescriptorReady {
    fun onIssueDescriptorReady(issueId: String, result: IssueDescriptorDownloadResult?)
}
