/*
 * Carries a map of named string values across a Parcel: writing puts the entry count, then each
 * key and value in turn, and reading rebuilds them in that order into a LinkedHashMap.
 */
package com.pelmefen.abiviewersdk.issue.download.service

import android.os.Parcel
import android.os.Parcelable

/**
 * The access values sent with every request of an issue download (Key-Pair-Id, Policy,
 * Signature), as request headers.
 */
class QueryString(val values: Map<String, String>) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(values.size)
        values.forEach { (key, value) ->
            dest.writeString(key)
            dest.writeString(value)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Only the keys appear, so the values stay out of log output.
     */
    override fun toString(): String = "QueryString(${values.keys})"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<QueryString> {
            override fun createFromParcel(source: Parcel): QueryString {
                val values = LinkedHashMap<String, String>()
                // A key or value read back as null is stored as an empty string.
                repeat(source.readInt()) { values[source.readString() ?: ""] = source.readString() ?: "" }
                return QueryString(values)
            }

            override fun newArray(size: Int): Array<QueryString?> = arrayOfNulls(size)
        }
    }
}
