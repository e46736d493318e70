/*
 * Declares what a client asks of the issue download service: fetch an issue's descriptor, download
 * the issue's files, interrupt, pass a page or story position, pick a priority, and subscribe to
 * notifications. Most calls name the issue by its id; downloadIssue takes an issue context
 * instead.
 */
package com.pelmefen.abiviewersdk.issue.download.interfaces

import android.content.Context
import com.pelmefen.abiviewersdk.core.filesystem.IIssueFileSystemDescriptor
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext
import com.pelmefen.abiviewersdk.issue.download.listeners.OnIssueDescriptorReady

/**
 * Front of the issue download service. queryString holds the access values sent with every
 * request of the download.
 */
interface IIssueDownloadManager {
    fun getDownloadIssueProgress(issueId: String?): Int

    /**
     * Gives no return value: the outcome reaches callback as an IssueDescriptorDownloadResult,
     * together with the issue id.
     */
    fun downloadIssueDescriptor(context: Context?, issueId: String, descriptor: IIssueFileSystemDescriptor?,
                                queryString: Map<String, String>, callback: OnIssueDescriptorReady?)

    fun downloadIssue(context: Context?, label: String?, issueContext: IIssueContext?,
                      descriptor: IIssueFileSystemDescriptor?, queryString: Map<String, String>)

    fun downloadIssueInterrupt(issueId: String?)

    fun gotoPage(issueId: String?, pagePosition: Int)

    fun gotoStory(issueId: String?, storyPosition: Int)

    fun setPriorityToPages(issueId: String?)

    fun setPriorityToStories(issueId: String?)

    fun setPriorityToSearchIndex(issueId: String?)

    fun registerForNotifications(callbacks: IIssueDownloadManagerCallbacks?): Boolean

    fun unregisterForNotifications(callbacks: IIssueDownloadManagerCallbacks?): Boolean
}
