/*
 * Defines the binder interface the download service uses to report back to its clients, with both
 * ends in one type. Every Proxy call writes the interface token and the issue id first, then the
 * method's own values, and sends them oneway so the service does not wait; Stub.onTransact reads
 * the issue id for every code before it dispatches and reads the rest in the writer's order. Null
 * ids become empty strings where the method wants a non-null one.
 */
package com.pelmefen.abiviewersdk.issue.download.service

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException

/**
 * Notifications of IssueDownloadManagerService to its clients, written in the shape AIDL
 * generates for a oneway interface of the same methods (Stub, asInterface, Proxy).
 */
interface IIdmServiceCallback : IInterface {

    @Throws(RemoteException::class)
    fun notifyDownloadDescriptor(issueId: String, result: String)

    @Throws(RemoteException::class)
    fun notifyDownloadStart(issueId: String?)

    @Throws(RemoteException::class)
    fun notifyDownloadPause(issueId: String?)

    @Throws(RemoteException::class)
    fun notifyDownloadStop(issueId: String?)

    @Throws(RemoteException::class)
    fun notifyDownloadComplete(issueId: String?)

    @Throws(RemoteException::class)
    fun notifyDownloadSearchIndex(issueId: String, searchIndexTotalSize: Long, searchIndexDownloadedSize: Long)

    @Throws(RemoteException::class)
    fun notifyDownloadPage(issueId: String, pageId: String, pageTotalSize: Long, pageDownloadedSize: Long)

    @Throws(RemoteException::class)
    fun notifyDownloadThumbnail(issueId: String, pageId: String, thumbnailTotalSize: Long, thumbnailDownloadedSize: Long)

    @Throws(RemoteException::class)
    fun notifyDownloadExtra(issueId: String, extraId: String, extraTotalSize: Long, extraDownloadedSize: Long)

    @Throws(RemoteException::class)
    fun notifyDownloadStory(issueId: String, storyId: String, storyTotalSize: Long, storyDownloadedSize: Long)

    @Throws(RemoteException::class)
    fun notifyDownloadProgressChange(issueId: String, totalWeight: Long, downloadedWeight: Long, percentage: Int)

    @Throws(RemoteException::class)
    fun notifyDownloadStageFinish(issueId: String, stageName: String, stageResult: Int)

    abstract class Stub : Binder(), IIdmServiceCallback {

        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        // Writes nothing to reply: the Proxy sends every call oneway with no reply parcel, so
        // reply may be null here.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(DESCRIPTOR)
                return true
            }
            // Relies on the twelve codes running without gaps from
            // TRANSACTION_notifyDownloadDescriptor to TRANSACTION_notifyDownloadStageFinish; other
            // codes go to Binder's own handling.
            if (code < TRANSACTION_notifyDownloadDescriptor || code > TRANSACTION_notifyDownloadStageFinish) {
                return super.onTransact(code, data, reply, flags)
            }
            data.enforceInterface(DESCRIPTOR)
            // Read once before the when, since Proxy.call writes the issue id right after the
            // token for every code, including those with no other value.
            val issueId = data.readString()
            when (code) {
                // The result is text; IssueDescriptorDownloadResult is documented as travelling by
                // name, so renaming one of its values changes what arrives here.
                TRANSACTION_notifyDownloadDescriptor -> notifyDownloadDescriptor(issueId ?: "", data.readString() ?: "")
                // These four keep a null issue id as null, unlike the rest, which substitute an
                // empty string.
                TRANSACTION_notifyDownloadStart -> notifyDownloadStart(issueId)
                TRANSACTION_notifyDownloadPause -> notifyDownloadPause(issueId)
                TRANSACTION_notifyDownloadStop -> notifyDownloadStop(issueId)
                TRANSACTION_notifyDownloadComplete -> notifyDownloadComplete(issueId)
                // No id string here: sizes is called with a null id for the search index, so the
                // two longs follow the issue id directly. Reading a string first would shift every
                // value.
                TRANSACTION_notifyDownloadSearchIndex -> notifyDownloadSearchIndex(issueId ?: "", data.readLong(), data.readLong())
                // Kotlin evaluates arguments left to right, so the reads go page id, total size,
                // downloaded size, the order sizes wrote them. A null page id becomes the empty
                // string.
                TRANSACTION_notifyDownloadPage -> notifyDownloadPage(issueId ?: "", data.readString() ?: "", data.readLong(), data.readLong())
                TRANSACTION_notifyDownloadThumbnail -> notifyDownloadThumbnail(issueId ?: "", data.readString() ?: "", data.readLong(), data.readLong())
                TRANSACTION_notifyDownloadExtra -> notifyDownloadExtra(issueId ?: "", data.readString() ?: "", data.readLong(), data.readLong())
                TRANSACTION_notifyDownloadStory -> notifyDownloadStory(issueId ?: "", data.readString() ?: "", data.readLong(), data.readLong())
                // Two longs then the percentage int, matching sizes with a null id followed by
                // writeInt.
                TRANSACTION_notifyDownloadProgressChange -> notifyDownloadProgressChange(issueId ?: "", data.readLong(), data.readLong(), data.readInt())
                // The result is an Int; DownloadStageResult is documented as travelling by
                // ordinal, so reordering that enum changes the meaning of these numbers.
                TRANSACTION_notifyDownloadStageFinish -> notifyDownloadStageFinish(issueId ?: "", data.readString() ?: "", data.readInt())
            }
            // No writeNoException: there is no reply for a oneway call.
            return true
        }

        /**
         * Calls are oneway: the service never waits for a client.
         */
        private class Proxy(private val mRemote: IBinder) : IIdmServiceCallback {

            override fun asBinder(): IBinder = mRemote

            /**
             * Writes the token, then the issue id for every code, then whatever write adds; the
             * default write adds nothing. The transact passes a null reply and FLAG_ONEWAY, so it
             * does not wait for the client's onTransact. The parcel is recycled in finally even if
             * transact throws.
             */
            private fun call(code: Int, issueId: String?, write: (Parcel) -> Unit = {}) {
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeString(issueId)
                    write(data)
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY)
                } finally {
                    data.recycle()
                }
            }

            /**
             * A null id writes no string at all rather than a null string, so the reader must know
             * per code whether an id comes first. Example: a page call carries id, total,
             * downloaded; a search index call only total, downloaded.
             */
            private fun sizes(parcel: Parcel, id: String?, total: Long, downloaded: Long) {
                if (id != null) parcel.writeString(id)
                parcel.writeLong(total)
                parcel.writeLong(downloaded)
            }

            override fun notifyDownloadDescriptor(issueId: String, result: String) =
                call(TRANSACTION_notifyDownloadDescriptor, issueId) { it.writeString(result) }

            /**
             * The parcel holds just the token and the issue id.
             */
            override fun notifyDownloadStart(issueId: String?) = call(TRANSACTION_notifyDownloadStart, issueId)

            override fun notifyDownloadPause(issueId: String?) = call(TRANSACTION_notifyDownloadPause, issueId)

            override fun notifyDownloadStop(issueId: String?) = call(TRANSACTION_notifyDownloadStop, issueId)

            override fun notifyDownloadComplete(issueId: String?) = call(TRANSACTION_notifyDownloadComplete, issueId)

            override fun notifyDownloadSearchIndex(issueId: String, searchIndexTotalSize: Long, searchIndexDownloadedSize: Long) =
                call(TRANSACTION_notifyDownloadSearchIndex, issueId) { sizes(it, null, searchIndexTotalSize, searchIndexDownloadedSize) }

            override fun notifyDownloadPage(issueId: String, pageId: String, pageTotalSize: Long, pageDownloadedSize: Long) =
                call(TRANSACTION_notifyDownloadPage, issueId) { sizes(it, pageId, pageTotalSize, pageDownloadedSize) }

            override fun notifyDownloadThumbnail(issueId: String, pageId: String, thumbnailTotalSize: Long, thumbnailDownloadedSize: Long) =
                call(TRANSACTION_notifyDownloadThumbnail, issueId) { sizes(it, pageId, thumbnailTotalSize, thumbnailDownloadedSize) }

            override fun notifyDownloadExtra(issueId: String, extraId: String, extraTotalSize: Long, extraDownloadedSize: Long) =
                call(TRANSACTION_notifyDownloadExtra, issueId) { sizes(it, extraId, extraTotalSize, extraDownloadedSize) }

            override fun notifyDownloadStory(issueId: String, storyId: String, storyTotalSize: Long, storyDownloadedSize: Long) =
                call(TRANSACTION_notifyDownloadStory, issueId) { sizes(it, storyId, storyTotalSize, storyDownloadedSize) }

            /**
             * sizes with a null id writes just the two weights; the percentage follows as an int.
             */
            override fun notifyDownloadProgressChange(issueId: String, totalWeight: Long, downloadedWeight: Long, percentage: Int) =
                call(TRANSACTION_notifyDownloadProgressChange, issueId) { sizes(it, null, totalWeight, downloadedWeight); it.writeInt(percentage) }

            override fun notifyDownloadStageFinish(issueId: String, stageName: String, stageResult: Int) =
                call(TRANSACTION_notifyDownloadStageFinish, issueId) { it.writeString(stageName); it.writeInt(stageResult) }
        }

        companion object {
            const val DESCRIPTOR = "com.pelmefen.abiviewersdk.issue.download.service.IIdmServiceCallback"

            /**
             * Values must stay consecutive, since onTransact accepts codes by the range from the
             * first to the last.
             */
            const val TRANSACTION_notifyDownloadDescriptor = IBinder.FIRST_CALL_TRANSACTION
            const val TRANSACTION_notifyDownloadStart = IBinder.FIRST_CALL_TRANSACTION + 1
            const val TRANSACTION_notifyDownloadPause = IBinder.FIRST_CALL_TRANSACTION + 2
            const val TRANSACTION_notifyDownloadStop = IBinder.FIRST_CALL_TRANSACTION + 3
            const val TRANSACTION_notifyDownloadComplete = IBinder.FIRST_CALL_TRANSACTION + 4
            const val TRANSACTION_notifyDownloadSearchIndex = IBinder.FIRST_CALL_TRANSACTION + 5
            const val TRANSACTION_notifyDownloadPage = IBinder.FIRST_CALL_TRANSACTION + 6
            const val TRANSACTION_notifyDownloadThumbnail = IBinder.FIRST_CALL_TRANSACTION + 7
            const val TRANSACTION_notifyDownloadExtra = IBinder.FIRST_CALL_TRANSACTION + 8
            const val TRANSACTION_notifyDownloadStory = IBinder.FIRST_CALL_TRANSACTION + 9
            const val TRANSACTION_notifyDownloadProgressChange = IBinder.FIRST_CALL_TRANSACTION + 10
            const val TRANSACTION_notifyDownloadStageFinish = IBinder.FIRST_CALL_TRANSACTION + 11

            /**
             * The local Stub itself when the binder lives in this process, a Proxy otherwise.
             */
            @JvmStatic
            fun asInterface(obj: IBinder?): IIdmServiceCallback? {
                // A null binder gives null instead of a Proxy.
                if (obj == null) return null
                val local = obj.queryLocalInterface(DESCRIPTOR)
                return if (local is IIdmServiceCallback) local else Proxy(obj)
            }
        }
    }
}
