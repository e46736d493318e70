/*
 * Defines the binder interface through which a client drives the issue download service, with both
 * ends of the wire in one type. A Proxy method writes the interface token and its arguments into a
 * Parcel and makes a blocking transact with a transaction code; the service's Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls its own implementation.
 * Stub.asInterface chooses between the two, so callers only see IIdmService.
 */
package com.pelmefen.abiviewersdk.issue.download.service

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException

/**
 * Binder interface of IssueDownloadManagerService, written in the shape AIDL generates for
 * an interface of the same methods (Stub, asInterface, Proxy).
 */
interface IIdmService : IInterface {

    @Throws(RemoteException::class)
    fun registerCallback(callback: IIdmServiceCallback?)

    @Throws(RemoteException::class)
    fun unregisterCallback(callback: IIdmServiceCallback?)

    @Throws(RemoteException::class)
    fun downloadIssueDescriptor(descriptor: DescriptorTaskDescriptor?)

    @Throws(RemoteException::class)
    fun downloadIssue(issueDownload: IssueDownload?)

    @Throws(RemoteException::class)
    fun downloadIssueInterrupt(issueId: String?)

    @Throws(RemoteException::class)
    fun gotoPage(issueId: String?, pagePosition: Int)

    @Throws(RemoteException::class)
    fun gotoStory(issueId: String?, storyPosition: Int)

    @Throws(RemoteException::class)
    fun setPriorityToPages(issueId: String?)

    @Throws(RemoteException::class)
    fun setPriorityToStories(issueId: String?)

    @Throws(RemoteException::class)
    fun setPriorityToSearchIndex(issueId: String?)

    abstract class Stub : Binder(), IIdmService {

        init {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface in
            // asInterface hand back the Stub itself to callers in the same process instead of
            // wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // The binder framework's query for the interface name is answered with DESCRIPTOR
            // before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(DESCRIPTOR)
                return true
            }
            // Works only because the ten codes run without gaps from TRANSACTION_registerCallback
            // to TRANSACTION_setPriorityToSearchIndex; any other code goes to Binder's own
            // handling. A method added after the last code must also widen this bound, or its
            // calls never reach the when.
            if (code < TRANSACTION_registerCallback || code > TRANSACTION_setPriorityToSearchIndex) {
                return super.onTransact(code, data, reply, flags)
            }
            // Matches the writeInterfaceToken at the start of Proxy.call; a parcel written for
            // another interface makes this throw before any argument is read.
            data.enforceInterface(DESCRIPTOR)
            when (code) {
                // A null binder gives a null callback; a binder from this same process comes back
                // as the callback's own Stub, any other as its Proxy.
                TRANSACTION_registerCallback -> registerCallback(IIdmServiceCallback.Stub.asInterface(data.readStrongBinder()))
                TRANSACTION_unregisterCallback -> unregisterCallback(IIdmServiceCallback.Stub.asInterface(data.readStrongBinder()))
                TRANSACTION_downloadIssueDescriptor -> downloadIssueDescriptor(readParcelable(data, DescriptorTaskDescriptor.CREATOR))
                TRANSACTION_downloadIssue -> downloadIssue(readParcelable(data, IssueDownload.CREATOR))
                TRANSACTION_downloadIssueInterrupt -> downloadIssueInterrupt(data.readString())
                // Kotlin evaluates arguments left to right, so the string is read before the int,
                // the order Proxy.gotoPage writes them.
                TRANSACTION_gotoPage -> gotoPage(data.readString(), data.readInt())
                TRANSACTION_gotoStory -> gotoStory(data.readString(), data.readInt())
                TRANSACTION_setPriorityToPages -> setPriorityToPages(data.readString())
                TRANSACTION_setPriorityToStories -> setPriorityToStories(data.readString())
                TRANSACTION_setPriorityToSearchIndex -> setPriorityToSearchIndex(data.readString())
            }
            // Reached only when the called method returned normally; this header is what
            // reply.readException in Proxy.call consumes.
            reply?.writeNoException()
            return true
        }

        private class Proxy(private val mRemote: IBinder) : IIdmService {

            override fun asBinder(): IBinder = mRemote

            /**
             * Shared by every Proxy method: the token goes first, then what write adds, then a
             * transact with flags 0, so the caller waits until the service's onTransact finishes.
             * Both parcels are recycled in finally, also when transact or readException throws.
             */
            private fun call(code: Int, write: (Parcel) -> Unit) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    write(data)
                    mRemote.transact(code, data, reply, 0)
                    // Rethrows in the client an exception the service side wrote into the reply.
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            /**
             * A null callback writes a null binder, which the Stub reads back as null.
             */
            override fun registerCallback(callback: IIdmServiceCallback?) =
                call(TRANSACTION_registerCallback) { it.writeStrongBinder(callback?.asBinder()) }

            override fun unregisterCallback(callback: IIdmServiceCallback?) =
                call(TRANSACTION_unregisterCallback) { it.writeStrongBinder(callback?.asBinder()) }

            override fun downloadIssueDescriptor(descriptor: DescriptorTaskDescriptor?) =
                call(TRANSACTION_downloadIssueDescriptor) { writeParcelable(it, descriptor) }

            override fun downloadIssue(issueDownload: IssueDownload?) =
                call(TRANSACTION_downloadIssue) { writeParcelable(it, issueDownload) }

            override fun downloadIssueInterrupt(issueId: String?) =
                call(TRANSACTION_downloadIssueInterrupt) { it.writeString(issueId) }

            override fun gotoPage(issueId: String?, pagePosition: Int) =
                call(TRANSACTION_gotoPage) { it.writeString(issueId); it.writeInt(pagePosition) }

            override fun gotoStory(issueId: String?, storyPosition: Int) =
                call(TRANSACTION_gotoStory) { it.writeString(issueId); it.writeInt(storyPosition) }

            override fun setPriorityToPages(issueId: String?) =
                call(TRANSACTION_setPriorityToPages) { it.writeString(issueId) }

            override fun setPriorityToStories(issueId: String?) =
                call(TRANSACTION_setPriorityToStories) { it.writeString(issueId) }

            override fun setPriorityToSearchIndex(issueId: String?) =
                call(TRANSACTION_setPriorityToSearchIndex) { it.writeString(issueId) }
        }

        companion object {
            const val DESCRIPTOR = "com.pelmefen.abiviewersdk.issue.download.service.IIdmService"

            /**
             * Codes must stay consecutive: onTransact rejects by range and dispatches by these
             * values.
             */
            const val TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION
            const val TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1
            const val TRANSACTION_downloadIssueDescriptor = IBinder.FIRST_CALL_TRANSACTION + 2
            const val TRANSACTION_downloadIssue = IBinder.FIRST_CALL_TRANSACTION + 3
            const val TRANSACTION_downloadIssueInterrupt = IBinder.FIRST_CALL_TRANSACTION + 4
            const val TRANSACTION_gotoPage = IBinder.FIRST_CALL_TRANSACTION + 5
            const val TRANSACTION_gotoStory = IBinder.FIRST_CALL_TRANSACTION + 6
            const val TRANSACTION_setPriorityToPages = IBinder.FIRST_CALL_TRANSACTION + 7
            const val TRANSACTION_setPriorityToStories = IBinder.FIRST_CALL_TRANSACTION + 8
            const val TRANSACTION_setPriorityToSearchIndex = IBinder.FIRST_CALL_TRANSACTION + 9

            /**
             * The local Stub itself when the binder lives in this process, a Proxy otherwise.
             */
            @JvmStatic
            fun asInterface(obj: IBinder?): IIdmService? {
                if (obj == null) return null
                val local = obj.queryLocalInterface(DESCRIPTOR)
                return if (local is IIdmService) local else Proxy(obj)
            }

            /**
             * Writes 1 then the value's fields, or only 0 for null, so readParcelable knows
             * whether anything follows. Example: a null descriptor sends just the int 0.
             */
            private fun writeParcelable(parcel: Parcel, value: Parcelable?) {
                if (value != null) {
                    parcel.writeInt(1)
                    value.writeToParcel(parcel, 0)
                } else {
                    parcel.writeInt(0)
                }
            }

            /**
             * Reads the marker; on 0 returns null without reading further, so nothing after the
             * marker is consumed.
             */
            private fun <T> readParcelable(parcel: Parcel, creator: Parcelable.Creator<T>): T? =
                if (parcel.readInt() != 0) creator.createFromParcel(parcel) else null
        }
    }
}
