package com.pelmefen.abiviewersdk.catalog.adapters

import android.app.Activity
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue

/**
 * The newsstand adapter with every issue as a plain grid item.
 */
class NewsstandIssueGridAdapter(context: Activity, issueList: List<IIssue?>?) :
    NewsstandIssueMainAdapter(context, issueList) {

    override fun getItemViewType(position: Int): Int = 0
}
