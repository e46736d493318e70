/*
 * Carries a descriptor download request between processes: the issue id, the target file path and
 * the request's query string are written and read back in one fixed order.
 */
package com.pelmefen.abiviewersdk.issue.download.service

import android.os.Parcel
import android.os.Parcelable

/**
 * Request to download the issue descriptor (the issue database) to descriptorFilePath.
 */
class DescriptorTaskDescriptor(val issueId: String, val descriptorFilePath: String?, val queryString: QueryString) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(issueId)
        dest.writeString(descriptorFilePath)
        queryString.writeToParcel(dest, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DescriptorTaskDescriptor> {
            // Reads in the order writeToParcel wrote; a null issue id comes back as the empty
            // string, while a null path stays null.
            override fun createFromParcel(source: Parcel) =
                DescriptorTaskDescriptor(source.readString() ?: "", source.readString(), QueryString.CREATOR.createFromParcel(source))

            override fun newArray(size: Int): Array<DescriptorTaskDescriptor?> = arrayOfNulls(size)
        }
    }
}
