/*
 * Declares the issue data operations offered to callers. These cover issue context lookup, local
 * download-state lookup with listener registration, starting, pausing and deleting downloads, term
 * search, and download prioritizing for a story or page.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.interfaces

import android.content.Context
import com.pelmefen.abiviewersdk.issue.datamanager.listeners.OnIssueLocalStateChangeListener

interface IIssueDataManager {

    //region =============== IIssue Context ===============

    fun getIssueContext(issueId: String): IIssueContext?

    //endregion

    //region =============== IIssue Local State ===============

    fun getIssueLocalState(issueId: String): IIssueLocalState?

    fun registerForIssueLocalStateChange(listener: OnIssueLocalStateChangeListener)

    /**
     * This takes the same listener type as registration, so a caller can pair the two calls.
     */
    fun unregisterForIssueLocalStateChange(listener: OnIssueLocalStateChangeListener)

    /**
     * The completion callback receives a single success flag; `issueLabel` may be null.
     */
    fun downloadIssueStart(context: Context, issueId: String, issueLabel: String?, completion: (isSuccess: Boolean) -> Unit)

    /**
     * Unlike start, both the context and the issue id may be null here.
     */
    fun downloadIssuePause(context: Context?, issueId: String?)

    /**
     * The context may be null, but the issue id is required.
     */
    fun deleteIssue(context: Context?, issueId: String)

    //endregion

    //region =============== Search Issue ===============

    fun performSearchTerm(issueId: String, searchTerm: String?): ISearchResult?

    //endregion


    //region =============== Prioritize Downloads ===============

    fun prioritizeDownloadForStory(issueId: String?, story: IStory?)

    /**
     * Both the issue id and the page are nullable, the same as in the story variant above.
     */
    fun prioritizeDownloadForPage(issueId: String?, page: IPage?)

    //endregion

}
