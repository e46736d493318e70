package com.pelmefen.abiviewersdk.sdk.catalog.viewModels

import android.content.Context
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.ui.BaseViewModel

class CatalogIssueSummaryViewModel : BaseViewModel() {

    var issueId: String? = null

    fun getIssue(context: Context): IIssue? = issueId?.let { CatalogDataManager.getInstance().getIssueById(context, it) }
}
