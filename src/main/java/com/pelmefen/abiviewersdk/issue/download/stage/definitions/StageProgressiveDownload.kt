package com.pelmefen.abiviewersdk.issue.download.stage.definitions

import com.pelmefen.abiviewersdk.core.filesystem.IIssueFileSystemDescriptor
import com.pelmefen.abiviewersdk.downloadScheduler.TaskScheduler
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManagerService
import com.pelmefen.abiviewersdk.issue.download.config.IssueDownloadManagerConfigManager
import com.pelmefen.abiviewersdk.issue.download.enums.Stages
import com.pelmefen.abiviewersdk.issue.download.service.IssueDownload
import com.pelmefen.abiviewersdk.issue.download.service.SearchIndexTaskDescriptor
import com.pelmefen.abiviewersdk.issue.download.stage.DownloadStage
import com.pelmefen.abiviewersdk.issue.download.task.HttpTask
import java.io.File
import java.util.Observable

/**
 * One stage of an issue download: STAGE1 the pages, STAGE2 their thumbnails, STAGE3 the stories and
 * the files of the embedded extras, STAGE4 the search index packs (ProgressiveSearchIndexDownloadTask,
 * observing the search index pivot). Only the files not yet on the device are downloaded.
 */
class StageProgressiveDownload(
    service: IssueDownloadManagerService,
    val mIssueDownload: IssueDownload,
    private val stage: Stages
) : DownloadStage(service) {

    enum class Kind { PAGE, THUMBNAIL, STORY, EXTRA, SEARCH_INDEX }

    /**
     * A file of the stage: the item it belongs to (id and position), its URL and where it lands.
     */
    class IssueFile(val kind: Kind, val itemId: String, val position: Int, val url: String, val file: File)

    var searchIndexTotalSize: Long = 0
    var searchIndexDownloadedSize: Long = 0
    private var filesTotalSize: Long = 0
    private var filesDownloadedSize: Long = 0

    private val mSearchIndexPivot = Observable()
    private var mScheduler: TaskScheduler? = null
    private val mTasks = mutableListOf<Pair<HttpTask, IssueFile>>()

    /**
     * The priority of each file's task: the higher, the sooner it is downloaded.
     */
    var priorityOf: (IssueFile) -> Int = { 0 }

    fun getSearchIndexPivot(): Observable = mSearchIndexPivot

    override val stageDownloadedSize: Long
        get() = searchIndexDownloadedSize + filesDownloadedSize

    override val stageTotalSize: Long
        get() = searchIndexTotalSize + filesTotalSize

    override val stageName: String
        get() = stage.name

    /**
     * Every file of the stage, downloaded or not.
     */
    val files: List<IssueFile> by lazy {
        val issueId = mIssueDownload.issueId
        val context = mIssueDownload.issueContext
        val descriptor = mIssueDownload.descriptor
        fun file(kind: Kind, id: String, position: Int, path: String, file: File) =
            IssueFile(kind, id, position, IssueDownloadManagerConfigManager.INSTANCE.issueFileUrl(issueId, path), file)
        when (stage) {
            Stages.STAGE1 -> context.pageList.orEmpty().map { file(Kind.PAGE, it.id, it.position, "pages/${it.id}.pdf", descriptor.getPageFile(it.id)) }
            Stages.STAGE2 -> context.pageList.orEmpty().map {
                file(Kind.THUMBNAIL, it.id, it.position, "thumbs/${it.id}.jpg", descriptor.getThumbFile(it.id, IIssueFileSystemDescriptor.THUMB_SIZE, false))
            }
            Stages.STAGE3 -> context.storyList.orEmpty().map { file(Kind.STORY, it.id, it.position, "stories/${it.id}.html", descriptor.getStoryFile(it.id)) } +
                    context.extraContentMap.orEmpty().values.filter { it.isEmbedded }.flatMap { extra ->
                        extraFileNames(extra).map { name ->
                            file(Kind.EXTRA, extra.id, extra.page?.position ?: 0, "extras/${extra.id}/$name", File(descriptor.getExtraDir(extra.id, false), name))
                        }
                    }
            Stages.STAGE4 -> descriptor.getFileSearchIndexSQLite()?.let { listOf(file(Kind.SEARCH_INDEX, issueId, 0, "search_index.sqlite.gz", it)) }.orEmpty()
        }
    }

    private fun extraFileNames(extra: IExtraContent): List<String> = when (extra.type) {
        IExtraContent.Type.AUDIO -> listOfNotNull(extra.definitionForAudio?.fileName)
        IExtraContent.Type.VIDEO -> listOfNotNull(extra.definitionForVideo?.fileName)
        IExtraContent.Type.GALLERY -> extra.definitionForGallery?.itemList.orEmpty().map { it.fileName }
        else -> emptyList()
    }.filter { it.isNotEmpty() }

    override fun buildStage(): TaskScheduler = TaskScheduler()

    override fun populateStage(stageScheduler: TaskScheduler?) {
        val scheduler = stageScheduler ?: return
        mScheduler = scheduler
        val queryString = mIssueDownload.queryString
        files.filter { !it.file.exists() }.forEach { file ->
            val task = if (file.kind == Kind.SEARCH_INDEX) {
                searchIndexTotalSize += 1
                ProgressiveSearchIndexDownloadTask("${file.kind}:${file.itemId}", SearchIndexTaskDescriptor(file.url, file.file.path, 1),
                    queryString, this, scheduler).apply { addObservable(mSearchIndexPivot) }
            } else {
                filesTotalSize += 1
                IssueFileDownloadTask(file, queryString, this, scheduler)
            }
            task.priority = priorityOf(file)
            mTasks.add(task to file)
        }
        // Scheduled only once all are counted, so the first one done cannot see the stage empty.
        mTasks.forEach { scheduler.schedule(it.first) }
    }

    fun onFileDownloaded(file: IssueFile, weight: Int) {
        filesDownloadedSize += weight
        service.notifyDownloadFile(mIssueDownload.issueId, file, stageTotalSize, stageDownloadedSize)
    }

    /**
     * Puts the queued tasks in the order [priorityOf] now gives.
     */
    fun reprioritize() {
        mTasks.forEach { (task, file) -> task.priority = priorityOf(file) }
        mScheduler?.reorder()
    }

    /**
     * Stops the stage: running requests abort, queued ones are dropped.
     */
    fun stop() {
        mTasks.forEach { it.first.interrupt() }
        interrupt()
    }

    /**
     * Lets the stage's threads go once it is over.
     */
    fun release() {
        mScheduler?.cancelAll()
    }
}
