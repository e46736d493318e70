/*
 * Snapshot posted to the purchase screen; issue and local state are null when no issue id was set.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.viewModels

import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState

internal data class PurchaseLimboState (
    val issue: IIssue?,
    val isAuth: Boolean,
    val issueLocalState: IIssueLocalState?
)
