package com.pelmefen.abiviewersdk.core.filesystem

import android.content.Context
import java.io.File
import timber.log.Timber

/**
 * Owns the app's issue storage: one directory per issue under issues/, and the local databases
 * under local/. It is a singleton and must be initialised with a context before it is accessed.
 */
class FileManager private constructor(private val rootDir: File) {

    companion object {
        private var mAppContext: Context? = null

        private var sInstance: FileManager? = null

        /** A new init (a new application) drops the instance made for the previous one. */
        @Synchronized
        fun init(context: Context) {
            mAppContext = context.applicationContext
            sInstance = null
        }

        @Synchronized
        fun getInstance(): FileManager = sInstance ?: (mAppContext ?: throw IllegalStateException("FileManager require the application context. " +
                "Did you forget to call \"FileManager.init(Context context)\" method in your Application.onCreate()?")).let { context ->
            FileManager(File(context.getExternalFilesDir(null) ?: context.filesDir, "abiviewer")).also { sInstance = it }
        }
    }

    private val issuesDir = File(rootDir, "issues")
    private val localDir = File(rootDir, "local")

    /**
     * Makes sure the storage directories exist.
     */
    fun checkForUpdates(context: Context?) {
        if (!issuesDir.exists() && !issuesDir.mkdirs()) Timber.w("Cannot create %s", issuesDir)
        if (!localDir.exists() && !localDir.mkdirs()) Timber.w("Cannot create %s", localDir)
    }

    fun getIssueFilesystemDescriptor(issueId: String): IIssueFileSystemDescriptor =
        IssueFileSystemDescriptor(File(issuesDir, issueId))

    /**
     * The database of issue local states; create = true makes its directory.
     */
    fun getLocalIssueSQLiteFile(create: Boolean): File? {
        if (create) localDir.mkdirs()
        return File(localDir, "issue_local.sqlite")
    }

    fun deleteIssueDir(issueId: String): Boolean = File(issuesDir, issueId).deleteRecursively()
}
