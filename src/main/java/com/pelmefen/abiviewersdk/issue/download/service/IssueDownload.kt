/*
 * Carries a request to download an issue's files between processes. Only the label, the issue id
 * and the query string are parcelled; the reading side rebuilds the issue context and the file
 * system descriptor from the id with its own managers, so after a parcel round trip those two
 * objects are rebuilt, not copied.
 */
package com.pelmefen.abiviewersdk.issue.download.service

import android.os.Parcel
import android.os.Parcelable
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.core.filesystem.IIssueFileSystemDescriptor
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueContext
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext

/**
 * Request to download the files of an issue whose descriptor is already on the device. Parcelled
 * by issue id: the receiving side reads the issue context and file locations again.
 */
class IssueDownload(
    val label: String?,
    val issueContext: IIssueContext,
    val descriptor: IIssueFileSystemDescriptor,
    val queryString: QueryString
) : Parcelable {

    val issueId: String
        get() = issueContext.issueId

    /**
     * The order label, issue id, query string must match createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(label)
        dest.writeString(issueId)
        queryString.writeToParcel(dest, flags)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "IssueDownload($issueId, $label)"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IssueDownload> {
            override fun createFromParcel(source: Parcel): IssueDownload {
                val label = source.readString()
                val issueId = source.readString() ?: ""
                // Looks the context up by id; when IssueDataManager returns null, a new
                // IssueContext is made from the id instead. A null id is read as the empty string.
                val issueContext = IssueDataManager.getInstance().getIssueContext(issueId) ?: IssueContext(issueId, false)
                return IssueDownload(label, issueContext, FileManager.getInstance().getIssueFilesystemDescriptor(issueId),
                    QueryString.CREATOR.createFromParcel(source))
            }

            override fun newArray(size: Int): Array<IssueDownload?> = arrayOfNulls(size)
        }
    }
}
