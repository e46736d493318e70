/*
 * Keeps one shared IssueDataManager that builds an in-memory view of one issue from that issue's
 * SQLite file, tracks each issue's local download state, starts and steers issue downloads, and
 * passes download events on to registered listeners. The companion's init must run before the
 * first getInstance; building the instance registers it for download callbacks from
 * IssueDownloadManager. A download starts with a network check, then user credentials, then an
 * entitlement request on a single background thread; the descriptor download then starts back on
 * the main thread. Most state changes follow one order: change the cached IssueLocalState, notify
 * listeners, then write the state to the local database. Search opens the issue's search-index
 * database and maps the ids it finds to objects in the cached issue context.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.entitlements.EntitlementsManager
import com.pelmefen.abiviewersdk.entitlements.models.ItemAccessTokens
import com.pelmefen.abiviewersdk.issue.datamanager.config.IssueDataManagerConfig
import com.pelmefen.abiviewersdk.issue.datamanager.config.IssueDataManagerConfigManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.ISearchResult
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.issue.datamanager.listeners.OnIssueLocalStateChangeListener
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.SQLiteOpenHelperIssue
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.local.SQLiteOpenHelperIssueLocal
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex.IssueSearchIndexDataSource
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex.SQLiteOpenHelperIssueSearchIndex
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManager
import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult
import com.pelmefen.abiviewersdk.issue.download.enums.IssueDescriptorDownloadResult
import com.pelmefen.abiviewersdk.issue.download.enums.Stages
import com.pelmefen.abiviewersdk.issue.download.interfaces.IIssueDownloadManagerCallbacks
import com.pelmefen.abiviewersdk.issue.download.listeners.OnIssueDescriptorReady
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.reader.search.models.SearchResult
import com.pelmefen.abiviewersdk.utils.debug.Stopwatch
import com.pelmefen.abiviewersdk.utils.network.NetworkUtils
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import timber.log.Timber

/**
 * This class holds the data sources of the issue data manager and implements it.
 * It is a singleton and must be initialised with an application context before it is accessed.
 */
class IssueDataManager private constructor() : IIssueDataManager, IIssueDownloadManagerCallbacks {
	/**
	 * Holds the application context and the single instance, both shared by every caller and
	 * replaced by each call to init.
	 */
	companion object {
		// current version of the sqlite database schemes
		private const val ISSUE_DATABASE_SERVER_VERSION = 1
		private const val ISSUE_SEARCH_INDEX_DATABASE_SERVER_VERSION = 1
		private const val ISSUE_DATABASE_LOCAL_VERSION = 1

		/**
		 * Set only by init. The instance's init block refuses to run while it is null, and later
		 * database opening and context building read it instead of a caller's context.
		 */
		private var mAppContext: Context? = null

		/**
		 * getInstance is synchronized, so concurrent first accesses still construct exactly one
		 * IssueDataManager.
		 */
		private var sInstance: IssueDataManager? = null

		/**
		 * When no instance exists, this constructs one, and that throws IllegalStateException if
		 * init was never called; sInstance then stays null and the next call tries again.
		 */
		@Synchronized
		fun getInstance(): IssueDataManager = sInstance ?: IssueDataManager().also { sInstance = it }

		/**
		 * This must be called before accessing the instance
		 */
		fun init(context: Context, configuration: IssueDataManagerConfig) {
			// Acquire a reference of the application context
			mAppContext = context.applicationContext
			// A new init (a new application) drops the instance made for the previous one.
			sInstance?.let { IssueDownloadManager.getInstance().unregisterForNotifications(it) }
			// The next getInstance builds a new instance, which registers again and starts with
			// empty caches and a new executor.
			sInstance = null
			// Initialise the config manager with the given configuration
			IssueDataManagerConfigManager.init(configuration)
		}
	}

	/**
	 * Query helpers, one for the per-issue descriptor database and one for the shared local-state
	 * database. The init block creates each of them once.
	 */
	private lateinit var mIssueDescriptorDataSource: IssueDescriptorDataSource
	private lateinit var mIssueLocalStateDataSource: IssueLocalStateDataSource

	// LOCAL DATABASE
	private var mDBIssueLocalHelper: SQLiteOpenHelperIssueLocal? = null
	/**
	 * A single connection, opened lazily by getIssueLocalDatabase and reused for every later state
	 * read and write. This class never closes it.
	 */
	private var mIssueLocalDB: SQLiteDatabase? = null

	// ISSUE LOCAL STATE
	private var mIssueLocalStateContext: IssueLocalStateContext? = null
	/**
	 * The notify methods loop over a copy of this list, so a listener may register or unregister
	 * from inside a callback without disturbing the loop.
	 */
	private lateinit var mIssueLocalStateChangeListeners: ArrayList<OnIssueLocalStateChangeListener>

	// ISSUE CONTEXT
	private var mCurrentIssueContext: IIssueContext? = null

	/**
	 * The executor has a single thread, so entitlement requests and issue deletions run one at a
	 * time, in the order they were submitted.
	 */
	private lateinit var mIssueDataManagerExecutor: Executor
	private lateinit var mIssueDataManagerHandler: Handler

	/**
	 * The context check comes first, so an instance that cannot be built never registers itself
	 * with IssueDownloadManager.
	 */
	init {
		if (mAppContext == null) {
			throw IllegalStateException("IssueDataManager require the application context. " +
					"Did you forget to call \"IssueDataManager.init(Context context, IIssueDownloadManager issueDownloadManager)\"  method in your Application.onCreate()?")
		}

		// Register for issue downloads notifications
		IssueDownloadManager.getInstance().registerForNotifications(this)

		// Create data sources
		mIssueDescriptorDataSource = onCreateIssueDescriptorDataSource()
		mIssueLocalStateDataSource = onCreateIssueLocalStateDataSource()

		// executor used for background work such as issue deletion and entitlement requests
		mIssueDataManagerExecutor = Executors.newSingleThreadExecutor()
		// Work done on the executor posts its results through this main-looper handler. The
		// download start, the state updates, the context invalidation and the completion callbacks
		// therefore run on the main thread.
		mIssueDataManagerHandler = Handler(Looper.getMainLooper())

		// Define listener list
		mIssueLocalStateChangeListeners = ArrayList()
	}

	/**
	 * Returns a new data source on each call; the init block calls it once.
	 */
	private fun onCreateIssueDescriptorDataSource(): IssueDescriptorDataSource {
		return IssueDescriptorDataSource()
	}

	/**
	 * Returns a new data source on each call; the init block calls it once.
	 */
	private fun onCreateIssueLocalStateDataSource(): IssueLocalStateDataSource {
		return IssueLocalStateDataSource()
	}

	/**
	 * Opens the local database and loads the state cache ahead of time and discards the results.
	 * The context is used only if the database helper does not exist yet.
	 */
	fun checkForUpdates(context: Context?) {
		getIssueLocalDatabase(context)
		getIssueLocalStateContext()
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// DATABASE METHODS ////////////////////////////////////////////

	private fun openIssueDatabase(context: Context?, issueId: String): SQLiteDatabase? {
		// Each call creates a new helper and returns a new connection, which the caller must
		// close. It returns null when the issue's SQLite file is not on disk yet, for example
		// before its descriptor has been downloaded.
		val issueFilesystemDescriptor = FileManager.getInstance().getIssueFilesystemDescriptor(issueId)
		val fileIssueSQLite = issueFilesystemDescriptor.getFileIssueSQLite()

		if (fileIssueSQLite.exists()) {
			val helper = SQLiteOpenHelperIssue(context?.applicationContext, fileIssueSQLite, ISSUE_DATABASE_SERVER_VERSION)
			return helper.writableDatabase
		}
		else {
			Timber.w("Issue database file %s does not exists!", fileIssueSQLite.absolutePath)
		}
		return null
	}

	/**
	 * Like openIssueDatabase, but the descriptor may also give no file at all. A null file and a
	 * missing file are both logged and return null.
	 */
	private fun openIssueSearchIndexDatabase(context: Context?, issueId: String): SQLiteDatabase? {
		val issueFilesystemDescriptor = FileManager.getInstance().getIssueFilesystemDescriptor(issueId)
		val fileSearchIndexSQLite = issueFilesystemDescriptor.getFileSearchIndexSQLite()

		if (fileSearchIndexSQLite != null && fileSearchIndexSQLite.exists()) {
			val helper = SQLiteOpenHelperIssueSearchIndex(context?.applicationContext, fileSearchIndexSQLite, ISSUE_SEARCH_INDEX_DATABASE_SERVER_VERSION)
			return helper.writableDatabase
		}
		else {
			Timber.w("Issue search index database file %s does not exists!", fileSearchIndexSQLite?.absolutePath)
		}
		return null
	}

	/**
	 * The helper is created once, from a file the FileManager call is asked to create. The
	 * connection is opened once and then switched to write-ahead logging, which lets reads go on
	 * while a write is in progress. Later calls return the cached connection.
	 */
	private fun getIssueLocalDatabase(context: Context?): SQLiteDatabase {
		if (mDBIssueLocalHelper == null) {
			val databaseLocalFile = FileManager.getInstance().getLocalIssueSQLiteFile(true)
			mDBIssueLocalHelper = if (databaseLocalFile != null) SQLiteOpenHelperIssueLocal(context?.applicationContext, databaseLocalFile, ISSUE_DATABASE_LOCAL_VERSION) else null
		}

		if (mIssueLocalDB == null) {
			mIssueLocalDB = mDBIssueLocalHelper?.writableDatabase
			mIssueLocalDB?.enableWriteAheadLogging()
		}

		// A closed connection is only logged; it is returned as it is and not reopened.
		if (mIssueLocalDB != null && !mIssueLocalDB!!.isOpen) {
			Timber.w("WARNING: the connection to issue local database was closed!")
		}
		return mIssueLocalDB as SQLiteDatabase
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// ISSUE CONTEXT METHODS ///////////////////////////////////////

	override fun getIssueContext(issueId: String): IIssueContext? {
		// A single-slot cache that holds the context of only one issue. Asking for another id
		// rebuilds and replaces it, so asking for A, then B, then A builds three contexts. Calls
		// with the cached id reuse it, even when it was built before the database file existed and
		// is still empty.
		var issueContext = mCurrentIssueContext
		if (issueContext != null) {
			if (issueContext.issueId != issueId) {
				issueContext = buildIssueContext(mAppContext, issueId)
			}
		}
		else {
			issueContext = buildIssueContext(mAppContext, issueId)
		}

		mCurrentIssueContext = issueContext
		return issueContext
	}

	/**
	 * Clears the cache only when it holds this issue, so deleting another issue keeps the current
	 * context.
	 */
	private fun invalidateIssueContext(issueId: String) {
		val issueContext = mCurrentIssueContext
		if (issueContext != null && issueContext.issueId == issueId) {
			mCurrentIssueContext = null
		}
	}

	/**
	 * Reads the whole issue database into maps and lists, cross-linked by id, and logs the time
	 * taken by each step. When the database file is missing, it returns a context that holds only
	 * the id and the cipher flag, with every map and list left null.
	 */
	private fun buildIssueContext(context: Context?, issueId: String): IIssueContext {
		val stopw = Stopwatch.create("fetchIssueData").start()

		val issueContext = IssueContext(issueId, IssueDataManagerConfigManager.INSTANCE.isCipherEnabled())

		val db = openIssueDatabase(context, issueId)
		stopw.split("OPEN DATABASE").logLastSplit()
		if (db != null) {
			// Get all pages for given issueId from issue database file
			issueContext.pageMap = mIssueDescriptorDataSource.selectAllPages(db, issueContext).toMap()
			stopw.split("QUERY <pageId - IPage> map").logLastSplit()
			issueContext.pageList = issueContext.pageMap?.values?.toList()
			stopw.split("CREATE <IPage> list").logLastSplit()

			// Get all areas for given issueId from issue database file
			issueContext.areaMap = mIssueDescriptorDataSource.selectAllAreas(db, issueContext).toMap()
			stopw.split("QUERY <areaId - IArea> map").logLastSplit()

			// Get all extra contents for given issueId from issue database file
			issueContext.extraContentMap = mIssueDescriptorDataSource.selectAllExtraContents(db, issueContext).toMap()
			stopw.split("QUERY <extraContentId - IExtraContent> map").logLastSplit()

			// Get all stories for given issueId from issue database file
			issueContext.storyMap = mIssueDescriptorDataSource.selectAllStory(db, issueContext).toMap()
			stopw.split("QUERY <storyId - IStory] map").logLastSplit()
			issueContext.storyList = issueContext.storyMap?.values?.toList()
			stopw.split("CREATE <IStory> list").logLastSplit()

			// Get all relations of story and pages for the given issueId from issue database file
			val relationStoryPageList = mIssueDescriptorDataSource.selectAllStoryPageRelations(db)
			stopw.split("QUERY relation <storyId - pageId> list").logLastSplit()
			// Each relation adds its page to the story's list and its story to the page's list, so a
			// story spanning several pages, or a page holding several stories, keeps them all. An
			// unknown page or story adds nothing; its key still gets a list, which may stay empty.
			for (relation in relationStoryPageList) {
				val pageList = issueContext.pageListForStoryIdMap.getOrPut(relation.first) { arrayListOf() }
				val page = issueContext.pageMap?.get(relation.second)
				if (page != null) {
					pageList.add(page)
				}
				val storyList = issueContext.storyListForPageIdMap.getOrPut(relation.second) { arrayListOf() }
				val story = issueContext.storyMap?.get(relation.first)
				if (story != null) {
					storyList.add(story)
				}
			}
			stopw.split("CREATE <storyId - IPage list> map & <pageId - IStory list> map").logLastSplit()

			// Populate built structure for PageId -> List<Areas>
			for (area in issueContext.areaMap?.values.orEmpty()) {
				// An area with no pageId is skipped: the lookup finds no list, the null check
				// stops one from being created, and list?.add then does nothing.
				var list = issueContext.areaListForPageIdMap[area.pageId]
				if (list == null && area.pageId != null) {
					list = arrayListOf()
					issueContext.areaListForPageIdMap[area.pageId!!] = list
				}
				list?.add(area)
			}
			stopw.split("CREATE <pageId - IArea list> map").logLastSplit()

			// Populate built structure for PageId -> List<ExtraContents>
			for (extraContent in issueContext.extraContentMap?.values.orEmpty()) {
				// Same rule as for areas: an extra content with a null pageId gets into
				// extraContentMap but into no page's list.
				var list = issueContext.extraContentListForPageIdMap[extraContent.pageId]
				if (list == null && extraContent.pageId != null) {
					list = arrayListOf()
					issueContext.extraContentListForPageIdMap[extraContent.pageId!!] = list
				}
				list?.add(extraContent)
			}
			stopw.split("CREATE <pageId - IExtraContent list> map").logLastSplit()

			// Get all indexes for given issueId from issue database file
			issueContext.indexItemMap = mIssueDescriptorDataSource.selectAllIndexItem(db, issueContext).toMap()
			stopw.split("QUERY <indexItemId - IIndexItem> map").logLastSplit()

			// indexItemList keeps only items whose heading is neither null nor empty; indexItemMap
			// still holds every item, so a lookup by id can find items the list leaves out.
			issueContext.indexItemList = issueContext.indexItemMap?.values?.filter { it.heading != null && it.heading!!.isNotEmpty() }?.toMutableList()
			stopw.split("CREATE <IIndexItem> list").logLastSplit()

			// Build Map<IndexItemId, List<IPage>>
			val relationIndexItemPageList = mIssueDescriptorDataSource.selectAllIndexItemPageRelations(db)
			stopw.split("QUERY relation <indexItemId - pageId> list").logLastSplit()
			for (relation in relationIndexItemPageList) {
				// As with story relations, each relation adds its page to the index item's list.
				val list = issueContext.pageListForIndexItemIdMap.getOrPut(relation.first) { arrayListOf() }
				val page = issueContext.pageMap?.get(relation.second)
				if (page != null) {
					list.add(page)
				}
			}
			stopw.split("CREATE <indexItemId - IPage list> map").logLastSplit()

			// Build Map<IndexItemId, List<IStory>>
			val relationIndexItemStoryList = mIssueDescriptorDataSource.selectAllIndexItemStoryRelations(db)
			stopw.split("QUERY relation <indexItemId - storyId> list").logLastSplit()
			// Each index item relation adds its story to that item's list. A story id that is not
			// in storyMap adds nothing, but the item's list is still created.
			for (relation in relationIndexItemStoryList) {
				val list = issueContext.storyListForIndexItemIdMap.getOrPut(relation.first) { arrayListOf() }
				val story = issueContext.storyMap?.get(relation.second)
				if (story != null) {
					list.add(story)
				}
			}
			stopw.split("CREATE <indexItemId - IStory list> map").logLastSplit()

			// We finish reading all issue data. So close this database file
			db.close()

			stopw.split("CLOSE DATABASE").logLastSplit()
		}
		else {
			Timber.w("database for issue with ID %s was null!", issueId)
		}

		stopw.split().logTotalTime()
		return issueContext
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// DOWNLOAD ACTION METHODS /////////////////////////////////////

	override fun downloadIssueStart(context: Context, issueId: String, issueLabel: String?,
                                    completion: (success: Boolean) -> Unit ) {

		// First check for internet connection
		if (!NetworkUtils.checkConnection(context)) {
			// Without a connection it fails at once on the caller's thread, before credentials are
			// requested and without touching the issue's local state.
			completion.invoke(false)
			return
		}

		// Then go to download the user credentials asynchronously
		LoginManager.getInstance().getUserInfo { credentials ->
			// Only if we got credentials we try to continue with issue download
			if (credentials != null) {
				// Proceed with the work off the main thread.
				mIssueDataManagerExecutor.execute {
					// Before we actually download the issue descriptor, we need to request token access to entitlements
					val entitlementResult = EntitlementsManager.getInstance().getItemAccess(credentials.idToken, issueId, credentials.user.getExtraInfo()["sub"] as? String ?: "")

					// Only if the authorization is succeeded, we continue download the issue descriptor.
					// Otherwise the completion is invoked with a failure.
					if (entitlementResult?.authorized == true) {
						// On the main thread the descriptor download starts first, and only then
						// does the state become DOWNLOADING and get announced and stored. The
						// completion reports true once the download has started, not once it has
						// finished. The entitlement request above passes the "sub" entry from the
						// user's extra info, or an empty string when that entry is missing or not
						// a String.
						mIssueDataManagerHandler.post {
							downloadIssueStartInternal(mAppContext, issueId, issueLabel, entitlementResult)

							val issueLocalState = getIssueLocalStateInternal(issueId).setState(IIssueLocalState.State.DOWNLOADING)
							notifyIssueStateChange(issueLocalState)
							persistIssueLocalState(issueLocalState)

							completion.invoke(true)
						}
					}
					else {
						// A null entitlement result, or one that is not authorized, reports false
						// on the main thread and leaves the local state as it was.
						mIssueDataManagerHandler.post { completion.invoke(false) }
					}
				}
			}
			else {
				// No credentials: the completion still runs on the main thread, so callers can
				// expect it there in every case but the missing network connection.
				mIssueDataManagerHandler.post { completion.invoke(false) }
			}
		}
	}

	/**
	 * Builds the request headers from the access tokens: a null token field becomes an empty
	 * value, and with no tokens the map is empty. The same map goes to both the descriptor
	 * download and the issue download.
	 */
	private fun downloadIssueStartInternal(context: Context?, issueId: String, issueLabel: String?, itemAccessTokens: ItemAccessTokens?) {
		val issueFilesystemDescriptor = FileManager.getInstance().getIssueFilesystemDescriptor(issueId)

		val headers = hashMapOf<String, String>()
		itemAccessTokens?.let { it ->
			headers["Key-Pair-Id"] = it.keyPairId ?: ""
			headers["Policy"] = it.policy ?: ""
			headers["Signature"] = it.signature ?: ""
		}

		IssueDownloadManager.getInstance().downloadIssueDescriptor(context, issueId, issueFilesystemDescriptor, headers, object: OnIssueDescriptorReady {
			override fun onIssueDescriptorReady(issueId: String, result: IssueDescriptorDownloadResult?) {
				Timber.d("downloadIssueStartInternal: %s", result)
				// A null result falls into the else branch, together with every failure value.
				when (result) {
					IssueDescriptorDownloadResult.SUCCESS,
					IssueDescriptorDownloadResult.ALREADY_DOWNLOADED -> {
						// The descriptor is on disk at this point, so this builds the issue
						// context (or reuses the cached one), and the issue download needs that
						// context.
						val issueContext = getIssueContext(issueId)

						// Issue descriptor is available. Then start downloading the issue.
						IssueDownloadManager.getInstance().downloadIssue(context, issueLabel, issueContext, issueFilesystemDescriptor, headers)
					}
					else -> {
						// On any descriptor result other than success or already downloaded, the
						// state goes back to NOT_DOWNLOADED and listeners are told.
						val issueLocalState = getIssueLocalStateInternal(issueId).setState(IIssueLocalState.State.NOT_DOWNLOADED)
						notifyIssueStateChange(issueLocalState)
						persistIssueLocalState(issueLocalState)
					}
				}
			}
		})
	}

	/**
	 * Only asks the download manager to interrupt. The state changes later, when
	 * onIssueDownloadPause or onIssueDownloadStop sets it to READABLE.
	 */
	override fun downloadIssuePause(context: Context?, issueId: String?) {
		IssueDownloadManager.getInstance().downloadIssueInterrupt(issueId)
	}

	/**
	 * The state becomes NOT_DOWNLOADED with progress 0, and is announced and stored at once on the
	 * caller's thread, while the files are deleted later on the executor. Listeners can therefore
	 * see the new state while the files are still on disk.
	 */
	override fun deleteIssue(context: Context?, issueId: String) {
		startIssueDeleteAsync(issueId)

		val issueLocalState = getIssueLocalStateInternal(issueId).setState(IIssueLocalState.State.NOT_DOWNLOADED).setDownloadProgress(0)
		notifyIssueStateChange(issueLocalState)
		persistIssueLocalState(issueLocalState)
	}

	private fun startIssueDeleteAsync(issueId: String) {
		// This runs on the same single thread as entitlement requests, so a delete waits for any
		// request queued before it.
		mIssueDataManagerExecutor.execute { deleteIssueTask(issueId) }
	}

	private fun deleteIssueTask(issueId: String) {
		val stopw = Stopwatch.create("deleteIssue $issueId").start()

		FileManager.getInstance().deleteIssueDir(issueId)
		// Posted to the main thread, where the context is read and rebuilt, once the files are
		// gone, so a later getIssueContext rebuilds from disk.
		mIssueDataManagerHandler.post { invalidateIssueContext(issueId) }

		stopw.split().logTotalTime()
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// PRIORITIES METHODS //////////////////////////////////////////

	override fun prioritizeDownloadForPage(issueId: String?, page: IPage?) {
		// Page priority is set even when page is null; only the jump to a page position needs a
		// page.
		if (page != null) {
			Timber.d("prioritizeDownloadForPage: " + issueId + " page: " + page.id)
		}
		IssueDownloadManager.getInstance().setPriorityToPages(issueId)
		if (page != null) {
			IssueDownloadManager.getInstance().gotoPage(issueId, page.position)
		}
	}

	override fun prioritizeDownloadForStory(issueId: String?, story: IStory?) {
		// Same pattern as for pages: story priority always, a jump to the story's position only
		// when a story is given.
		IssueDownloadManager.getInstance().setPriorityToStories(issueId)
		if (story != null) {
			IssueDownloadManager.getInstance().gotoStory(issueId, story.position)
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// ISSUE LOCAL STATE METHODS ///////////////////////////////////

	private fun buildIssueLocalStateContext(context: Context?): IssueLocalStateContext {
		// Loads every stored state row into one map, and that map becomes the in-memory cache of
		// all issues' local states.
		val builder = IssueLocalStateContext()
		val issueLocalDatabase = getIssueLocalDatabase(context)
		builder.issueLocalStateMap = mIssueLocalStateDataSource.selectAllIssueLocalState(issueLocalDatabase)
		return builder
	}

	/**
	 * Built on first use and never rebuilt. After that, reads come from the map and writes change
	 * the map's objects before they are persisted.
	 */
	private fun getIssueLocalStateContext(): IssueLocalStateContext? {
		if (mIssueLocalStateContext == null) {
			mIssueLocalStateContext = buildIssueLocalStateContext(mAppContext)
		}
		return mIssueLocalStateContext
	}

	private fun getIssueLocalStateInternal(issueId: String): IssueLocalState {
		// An unknown id gets a new state that is put in the cache but not stored until a later
		// persistIssueLocalState call for it.
		var issueLocalState: IssueLocalState? = getIssueLocalStateContext()?.issueLocalStateMap?.get(issueId) as IssueLocalState?
		if (issueLocalState == null) {
			issueLocalState = IssueLocalState(issueId)
			getIssueLocalStateContext()?.issueLocalStateMap?.put(issueId, issueLocalState)
		}
		return issueLocalState
	}

	/**
	 * Returns the same object the cache holds, so later state changes made here show up through
	 * the reference the caller keeps.
	 */
	override fun getIssueLocalState(issueId: String): IIssueLocalState {
		return getIssueLocalStateInternal(issueId)
	}

	/**
	 * Null is ignored; otherwise the state is passed to the local data source's insert-or-update
	 * call on the shared connection.
	 */
	private fun persistIssueLocalState(issueLocalState: IIssueLocalState?) {
		if (issueLocalState != null) {
			mIssueLocalStateDataSource.insertOrUpdateIssueLocalState(getIssueLocalDatabase(mAppContext), issueLocalState)
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// SEARCH METHODS //////////////////////////////////////////////

	override fun performSearchTerm(issueId: String, searchTerm: String?): ISearchResult? {
		// Returns null for a null term or a missing search index; otherwise it returns a result,
		// possibly with empty lists.
		if (searchTerm == null) {
			return null
		}

		val db = openIssueSearchIndexDatabase(mAppContext, issueId)
		if (db != null) {
			val dataSource = IssueSearchIndexDataSource()
			val pages = dataSource.selectPagesWhereSearchTerm(db, searchTerm)
			val stories = dataSource.selectStoriesWhereSearchTerm(db, searchTerm)
			// The index database is closed before the ids are mapped, because the mapping only
			// needs the cached issue context.
			db.close()

			val pagesResult: MutableList<IPage?> = mutableListOf()
			for (pageId in pages) {
				// Each lookup goes through getIssueContext, so the first lookup may rebuild the
				// context when another issue was cached. Ids that are not in the context are
				// dropped.
				val existingPage = getIssueContext(issueId)?.getPageById(pageId)
				if (existingPage != null) {
					pagesResult.add(existingPage)
				}
			}
			val storiesResult: MutableList<IStory?> = mutableListOf()
			for (result in stories) {
				val existingStory = getIssueContext(issueId)?.getStoryById(result.first)
				if (existingStory != null) {
					// The heading from the search is written onto the story object held in the
					// cached context, so other readers of that context see it too.
					existingStory.heading = result.second
					storiesResult.add(existingStory)
				}
			}
			return SearchResult(pagesResult.toList(), storiesResult.toList())
		}
		return null
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// REGISTERING METHODS /////////////////////////////////////////

	override fun registerForIssueLocalStateChange(listener: OnIssueLocalStateChangeListener) {
		// The same listener can be added twice and is then notified twice; remove takes away one
		// occurrence at a time.
		mIssueLocalStateChangeListeners.add(listener)
	}

	override fun unregisterForIssueLocalStateChange(listener: OnIssueLocalStateChangeListener) {
		mIssueLocalStateChangeListeners.remove(listener)
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// NOTIFY METHODS //////////////////////////////////////////////

	private fun notifyIssueStateChange(issueLocalState: IIssueLocalState?) {
		// The loop runs over a copy, so a listener may add or remove listeners during
		// onStateChange.
		val listenersCopy = ArrayList(mIssueLocalStateChangeListeners)
		for (listener in listenersCopy) {
			listener.onStateChange(issueLocalState)
		}
	}

	private fun notifyIssueDownloadProgressChange(issueLocalState: IIssueLocalState?) {
		val listenersCopy = ArrayList(mIssueLocalStateChangeListeners)
		for (listener in listenersCopy) {
			listener.onDownloadProgressChange(issueLocalState)
		}
	}

	private fun notifyIssuePageDownloaded(issueId: String, item: IPage?) {
		val listenersCopy = ArrayList(mIssueLocalStateChangeListeners)
		for (listener in listenersCopy) {
			listener.onPageDownloaded(issueId, item)
		}
	}

	private fun notifyIssueStoryDownloaded(issueId: String, item: IStory?) {
		val listenersCopy = ArrayList(mIssueLocalStateChangeListeners)
		for (listener in listenersCopy) {
			listener.onStoryDownloaded(issueId, item)
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// ISSUE DOWNLOAD MANAGER CALLBACKS ////////////////////////////

	override fun onIssueDownloadStart(issueId: String?) {
	}

	/**
	 * Progress changes the cached state and notifies listeners, but unlike the state changes it is
	 * not written to the local database here.
	 */
	override fun onIssueDownloadProgressChanged(issueId: String, totalWeight: Long, downloadedWeight: Long, percentage: Int) {
		val issueLocalState = getIssueLocalStateInternal(issueId).setDownloadProgress(percentage)
		notifyIssueDownloadProgressChange(issueLocalState)
	}

	/**
	 * A paused download is marked READABLE, not NOT_DOWNLOADED.
	 */
	override fun onIssueDownloadPause(issueId: String) {
		val issueLocalState = getIssueLocalStateInternal(issueId).setState(IIssueLocalState.State.READABLE)
		notifyIssueStateChange(issueLocalState)
		persistIssueLocalState(issueLocalState)
	}

	/**
	 * A stopped download also becomes READABLE, the same as a paused one.
	 */
	override fun onIssueDownloadStop(issueId: String) {
		val issueLocalState = getIssueLocalStateInternal(issueId).setState(IIssueLocalState.State.READABLE)
		notifyIssueStateChange(issueLocalState)
		persistIssueLocalState(issueLocalState)
	}

	override fun onIssueDownloadComplete(issueId: String) {
		// Marks the issue DOWNLOADED and stores that state for later sessions.
		val issueLocalState = getIssueLocalStateInternal(issueId).setState(IIssueLocalState.State.DOWNLOADED)
		notifyIssueStateChange(issueLocalState)
		persistIssueLocalState(issueLocalState)
	}

	override fun onIssueDownloadStageFinish(issueId: String, stageName: Stages?, result: DownloadStageResult?) {
		Timber.d("onIssueDownloadStageFinish")
		// When the first stage is finished, also notify the new state of the issue
		if (stageName == Stages.STAGE1) {
			val issueLocalState = getIssueLocalStateInternal(issueId).setState(IIssueLocalState.State.DOWNLOADING_READABLE)
			notifyIssueStateChange(issueLocalState)
			persistIssueLocalState(issueLocalState)
		}
	}

	override fun onRasterDownloaded(issueId: String?) {
		// nothing to do ATM
	}

	/**
	 * The page is null when the id is unknown or the context was built empty. Listeners are
	 * notified either way.
	 */
	override fun onPageDownloaded(issueId: String, pageId: String?, totalWeight: Long, downloadedWeight: Long) {
		val issueContext = getIssueContext(issueId)
		val page = issueContext?.pageMap?.get(pageId)

		notifyIssuePageDownloaded(issueId, page)
	}

	/**
	 * The same lookup for stories: the story is null when the id is unknown, and listeners are
	 * still notified.
	 */
	override fun onStoryDownloaded(issueId: String, storyId: String?, totalWeight: Long, downloadedWeight: Long) {
		val issueContext = getIssueContext(issueId)
		val story = issueContext?.storyMap?.get(storyId)

		notifyIssueStoryDownloaded(issueId, story)
	}

	override fun onThumbnailDownloaded(issueId: String?, pageId: String?, totalWeight: Long, downloadedWeight: Long) {
		// nothing to do ATM
	}

	override fun onSearchIndexDownloaded(issueId: String?, totalWeight: Long, downloadedWeight: Long) {
		// nothing to do ATM
	}

	override fun onExtraDownloaded(issueId: String?, extraId: String?, totalWeight: Long, downloadedWeight: Long) {
		// nothing to do ATM
	}
}
