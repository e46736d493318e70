/*
 * Keeps the catalog in a local SQLite database and serves issues, editions, prices and covers from
 * it. The companion's init stores the application context and the configuration and drops any
 * earlier instance. getInstance then builds an instance lazily, and the constructor fails unless
 * init ran first. fetchCatalog downloads a catalog file on one background thread, imports it
 * through the database helper, and reports on the main thread to the data-set listeners and the
 * caller. Issue queries combine entitlements, store products and issues in memory, and covers go
 * through Glide with a URL built from the configured base URL.
 */
package com.pelmefen.abiviewersdk.catalog.handlers

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.billing.IPurchaseManagerCallbacks
import com.pelmefen.abiviewersdk.billing.Purchases
import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.catalog.WSCatalogDescriptor
import com.pelmefen.abiviewersdk.catalog.config.CatalogDataManagerConfig
import com.pelmefen.abiviewersdk.catalog.glide.GlideApp
import com.pelmefen.abiviewersdk.catalog.interfaces.ICatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.ICatalogDataManager.FetchCatalogResultState
import com.pelmefen.abiviewersdk.catalog.interfaces.IMagazineEdition
import com.pelmefen.abiviewersdk.catalog.listeners.FileLoadingListener
import com.pelmefen.abiviewersdk.catalog.listeners.ImageLoadingListener
import com.pelmefen.abiviewersdk.catalog.listeners.OnCatalogDataSetChangeListener
import com.pelmefen.abiviewersdk.catalog.listeners.OnIssuePricesChangeListener
import com.pelmefen.abiviewersdk.catalog.listeners.OnTestCatalogActivationListener
import com.pelmefen.abiviewersdk.catalog.models.Issue
import com.pelmefen.abiviewersdk.catalog.models.MagazineEdition
import com.pelmefen.abiviewersdk.catalog.models.StoreProductContent
import com.pelmefen.abiviewersdk.catalog.sqlite.local.SQLiteOpenHelperCatalogLocal
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableEntitlement
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableIssue
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableMagazineEdition
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableStoreProductContent
import com.pelmefen.abiviewersdk.core.OnFetchDataListener
import com.pelmefen.abiviewersdk.entitlements.models.Claim
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.utils.network.http.executor.HttpRequestExecutor
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestType
import timber.log.Timber
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Holds the catalog: fetches the catalog database from the viewer web services, keeps it in the
 * local catalog tables and hands out its issues and editions. A singleton, initialised by
 * [init] before first use.
 */
class CatalogDataManager private constructor() : ICatalogDataManager {

    companion object {
        /**
         * This is the content type value that marks issue rows in the entitlement and store
         * product tables; only rows with this value are read.
         */
        private const val CONTENT_TYPE_ISSUE = "issue"
        private const val PREFERENCES = "catalog_data_manager"
        private const val KEY_TEST_CATALOG = "test_catalog_mode"

        /**
         * This is set only by init. An instance reads it once, in its constructor, and keeps its
         * own reference.
         */
        private var mAppContext: Context? = null
        private var mConfiguration: CatalogDataManagerConfig? = null

        private var sInstance: CatalogDataManager? = null

        /** A new init (a new application) drops the instance made for the previous one. */
        @Synchronized
        fun init(context: Context, configuration: CatalogDataManagerConfig) {
            mAppContext = context.applicationContext
            mConfiguration = configuration
            // The old instance registered its purchaseCallbacks while it was being constructed, so
            // they are unregistered here to stop a dropped instance from receiving price changes.
            sInstance?.let { PurchasesManager.getInstance().unregisterCallbacks(it.purchaseCallbacks) }
            sInstance = null
        }

        /**
         * The instance is created on the first call after init. If init was never called, the
         * constructor throws IllegalStateException.
         */
        @Synchronized
        fun getInstance(): CatalogDataManager = sInstance ?: CatalogDataManager().also { sInstance = it }
    }

    /**
     * Construction fails with IllegalStateException when init has not stored a context, so no
     * instance exists without one.
     */
    private val appContext: Context = mAppContext
        ?: throw IllegalStateException("CatalogDataManager.init(context, configuration) was not called")
    private val mDBHelper = SQLiteOpenHelperCatalogLocal(appContext)
    /**
     * One thread runs each catalog download and import in the order submitted, so two fetchCatalog
     * calls never import at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Fetch results and price changes are delivered through this handler, so listeners run on the
     * main thread where they can touch views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Copy-on-write lists let a listener add or remove itself while a notification loop is
     * iterating over the list.
     */
    private val dataSetListeners = CopyOnWriteArrayList<OnCatalogDataSetChangeListener>()
    private val pricesListeners = CopyOnWriteArrayList<OnIssuePricesChangeListener>()
    private val testCatalogListeners = CopyOnWriteArrayList<OnTestCatalogActivationListener>()

    /**
     * This throws IllegalStateException when no configuration was stored by init.
     */
    val configuration: CatalogDataManagerConfig
        get() = mConfiguration ?: throw IllegalStateException("CatalogDataManager has no configuration")

    /**
     * It reads false when the flag has never been written.
     */
    override val isTestCatalogModeEnabled: Boolean
        get() = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_TEST_CATALOG, false)

    /** Switches the test catalog mode (unpublished issues shown too) and tells its listeners. */
    fun setTestCatalogModeEnabled(enabled: Boolean) {
        // Setting the value it already has writes nothing and notifies no listener.
        if (enabled == isTestCatalogModeEnabled) return
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // listeners that read isTestCatalogModeEnabled already see the new value.
        appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_TEST_CATALOG, enabled).apply()
        testCatalogListeners.forEach { if (enabled) it.onEnabled() else it.onDisabled() }
    }

    override val magazineEditionMap: LinkedHashMap<String, IMagazineEdition>
        get() {
            val map = LinkedHashMap<String, IMagazineEdition>()
            // Rows are read by the position column, and the LinkedHashMap keeps that order. Rows
            // with a null id are skipped. A later row with an id already seen replaces the value
            // but keeps the first row's place.
            query("SELECT * FROM ${TableMagazineEdition._TABLE_NAME} ORDER BY ${TableMagazineEdition.Column.POSITION.columnName}", null) { c ->
                val id = c.string(TableMagazineEdition.Column.ID.columnName) ?: return@query
                map[id] = MagazineEdition(id, c.string(TableMagazineEdition.Column.MAGAZINE_ID.columnName), c.string(TableMagazineEdition.Column.NAME.columnName))
            }
            return map
        }

    /** Opens the local catalog, which creates or upgrades its tables. */
    override fun checkForUpdates(context: Context) {
        // Any create or upgrade work happens on the calling thread and blocks it until it is done;
        // the returned database is not kept.
        mDBHelper.writableDatabase
    }

    override fun fetchCatalog(context: Context, descriptor: WSCatalogDescriptor, listener: OnFetchDataListener<FetchCatalogResultState>?) {
        // Start is reported on the calling thread before the work is queued, while finish is
        // posted to the main thread. Called off the main thread, the two events arrive on
        // different threads.
        dataSetListeners.forEach { it.onUpdateStart() }
        executor.execute {
            // On the executor thread the steps are download, then import, then deletion of the
            // temporary file, whether or not the import succeeded.
            val file = downloadCatalogDatabase(descriptor)
            // A null file from a failed download short-circuits to false, so the import is not
            // called.
            val imported = file != null && mDBHelper.importServerCatalog(file)
            file?.delete()
            mainHandler.post {
                // Each data-set listener gets the same imported flag. The caller's listener gets
                // SUCCESS, or FAIL with a null second argument.
                dataSetListeners.forEach { it.onUpdateFinish(imported) }
                if (imported) listener?.onFetchSuccess(FetchCatalogResultState.SUCCESS)
                else listener?.onFetchError(FetchCatalogResultState.FAIL, null)
            }
        }
    }

    /**
     * Downloads the catalog database (an SQLite file with the catalog/sqlite/server tables) from
     * the descriptor's route under the configured base URL.
     */
    private fun downloadCatalogDatabase(descriptor: WSCatalogDescriptor): File? {
        // createTempFile adds a random part to the name in the cache directory, so files from
        // different downloads do not collide.
        val file = File.createTempFile("catalog", ".sqlite", appContext.cacheDir)
        val response = HttpRequestExecutor.executeRequest(
            HttpRequest.Builder(descriptor.getUri(configuration.webServiceBaseURL), HttpRequestType.GET).setOutputFile(file).build()
        )
        // Both checks must pass: the request completed and the HTTP status is a success code.
        // Otherwise the partly written file is deleted and null is returned.
        if (response.wasSuccessful() && response.isHttpSuccessCode) return file
        Timber.w("Catalog download failed: %s", response.toShortString())
        file.delete()
        return null
    }

    /**
     * No extra filter applies: this returns all issues, newest first, but outside test catalog
     * mode only published ones.
     */
    override fun getIssueList(context: Context): List<IIssue> = queryIssues(null, null)

    /**
     * The id is bound as a parameter. The result is null when no issue matches, or when the match
     * is unpublished outside test catalog mode.
     */
    override fun getIssueById(context: Context, issueId: String): IIssue? =
        queryIssues("${TableIssue.Column.ID.columnName} = ?", arrayOf(issueId)).firstOrNull()

    /**
     * One ? placeholder is built per id; for example, two ids give IN (?,?). An empty list gives
     * IN (), which SQLite accepts and which matches nothing.
     */
    override fun getIssueListForMagazineIds(context: Context, magazineIds: List<String>): List<IIssue> =
        queryIssues("${TableIssue.Column.MAGAZINE_ID.columnName} IN (${magazineIds.joinToString(",") { "?" }})", magazineIds.toTypedArray())

    /**
     * All visible issues are loaded first and then filtered in memory. Issues with a null id or no
     * local state never match.
     */
    override fun getIssueListForState(context: Context, state: IIssueLocalState.State): List<IIssue> =
        getIssueList(context).filter { issue ->
            issue.id?.let { IssueDataManager.getInstance().getIssueLocalState(it)?.state } == state
        }

    /** Asks the store for the price of each issue's first product; the price listeners hear of changes through [purchaseCallbacks]. */
    override suspend fun requestIssuePrices(context: Context, issueList: List<IIssue>) {
        // Only the first product SKU of each issue is requested, with duplicates removed. No
        // request is sent when none of the issues has a SKU.
        val skus = issueList.mapNotNull { it.getStoreProductContentList()?.firstOrNull()?.getStoreProductSku() }.distinct()
        if (skus.isNotEmpty()) PurchasesManager.getInstance().requestEntitlementsPrice(context, skus)
    }

    /**
     * This is created and registered with PurchasesManager while the instance is being
     * constructed, and init unregisters it when the instance is dropped.
     */
    private val purchaseCallbacks = object : IPurchaseManagerCallbacks {
        override fun onItemsPriceChanged(changedPriceSkus: ArrayList<String>?) {
            // The list of changed SKUs is not read. Each price listener is told on the main thread
            // and must re-read the prices it shows.
            mainHandler.post { pricesListeners.forEach { it.onPricesChanged() } }
        }

        // The catalog reacts only to price changes, so these purchase callbacks have empty bodies.
        override fun onItemAlreadyOwned(alreadyOwnedSku: String?, type: Purchases.ItemType) {}
        override fun onItemPurchaseCanceled(canceledSku: String?, type: Purchases.ItemType) {}
        override fun onItemPurchaseFailed(failedSku: String?, type: Purchases.ItemType) {}
        override fun onItemPurchasedSuccessAndReceiptVerificationFail(purchasedSku: String?, itemType: Purchases.ItemType?, notVerifiedClaim: Claim?) {}
        override fun onItemPurchasedSuccess(purchasedSku: String, type: Purchases.ItemType, verifiedClaim: Claim?) {}
        override fun onRestoreTransactionComplete(restored: List<String>?, restoreFailed: List<String>?) {}
        override fun onRestoreTransactionsFails() {}
    }.also { PurchasesManager.getInstance().registerCallbacks(it) }

    /**
     * Issues matching [where], newest first. Unpublished issues are left out unless the test
     * catalog mode is on.
     */
    private fun queryIssues(where: String?, args: Array<String>?): List<IIssue> {
        // This maps a content id to a pair of authorized and price; any non-zero authorization
        // value counts as authorized. For a repeated content id, the last row read wins.
        val entitlements = HashMap<String, Pair<Boolean, String?>>()
        query("SELECT * FROM ${TableEntitlement._TABLE_NAME} WHERE ${TableEntitlement.Column.CONTENT_TYPE.columnName} = ?", arrayOf(CONTENT_TYPE_ISSUE)) { c ->
            c.string(TableEntitlement.Column.CONTENT_ID.columnName)?.let {
                entitlements[it] = Pair(c.int(TableEntitlement.Column.AUTHORIZATION.columnName) != 0, c.string(TableEntitlement.Column.PRICE.columnName))
            }
        }
        // Products are grouped by content id, so one issue can carry several SKUs, kept in the
        // order the rows are read.
        val products = HashMap<String, MutableList<StoreProductContent>>()
        query("SELECT * FROM ${TableStoreProductContent._TABLE_NAME} WHERE ${TableStoreProductContent.Column.CONTENT_TYPE.columnName} = ?", arrayOf(CONTENT_TYPE_ISSUE)) { c ->
            c.string(TableStoreProductContent.Column.CONTENT_ID.columnName)?.let {
                products.getOrPut(it) { mutableListOf() }.add(StoreProductContent(c.string(TableStoreProductContent.Column.STORE_PRODUCT_SKU.columnName)))
            }
        }

        // The caller's filter is combined with the published filter. For example, an id filter
        // outside test mode gives WHERE id = ? AND published = 1, while a null filter in test mode
        // gives no WHERE clause.
        val conditions = listOfNotNull(where, if (isTestCatalogModeEnabled) null else "${TableIssue.Column.PUBLISHED.columnName} = 1")
        val sql = "SELECT * FROM ${TableIssue._TABLE_NAME}" +
            (if (conditions.isEmpty()) "" else " WHERE " + conditions.joinToString(" AND ")) +
            " ORDER BY ${TableIssue.Column.PUBLICATION_DATE.columnName} DESC"
        val issues = mutableListOf<IIssue>()
        query(sql, args) { c ->
            val id = c.string(TableIssue.Column.ID.columnName)
            // An issue with no matching entitlement row is unauthorized and has a null price.
            val entitlement = id?.let { entitlements[it] }
            issues.add(Issue(
                id = id,
                magazineId = c.string(TableIssue.Column.MAGAZINE_ID.columnName),
                magazineEditionId = c.string(TableIssue.Column.MAGAZINE_EDITION_ID.columnName),
                label = c.string(TableIssue.Column.LABEL.columnName),
                teaser = c.string(TableIssue.Column.TEASER.columnName),
                publicationDate = c.string(TableIssue.Column.PUBLICATION_DATE.columnName),
                summary = c.int(TableIssue.Column.SUMMARY.columnName) != 0,
                isFree = c.int(TableIssue.Column.FREE.columnName) != 0,
                authorization = entitlement?.first ?: false,
                price = entitlement?.second,
                storeProductContents = id?.let { products[it] } ?: emptyList()
            ))
        }
        return issues
    }

    /**
     * Each call gets the readable database, and use closes the cursor even if onRow throws. A
     * return@query inside onRow skips only that row.
     */
    private fun query(sql: String, args: Array<String>?, onRow: (Cursor) -> Unit) {
        mDBHelper.readableDatabase.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) onRow(c)
        }
    }

    /**
     * A missing column or an SQL NULL gives null for strings and 0 for ints, so absent flags in
     * queryIssues read as false.
     */
    private fun Cursor.string(column: String): String? = getColumnIndex(column).let { if (it < 0 || isNull(it)) null else getString(it) }
    private fun Cursor.int(column: String): Int = getColumnIndex(column).let { if (it < 0 || isNull(it)) 0 else getInt(it) }

    // COVERS ======================================================================================

    /** The cover route of an issue under the configured base URL. */
    private fun getCoverUrl(issue: IIssue, requestedResolution: Int): String =
        "${configuration.webServiceBaseURL}/catalog/cover/${issue.id}?size=$requestedResolution"

    /**
     * With a null context this returns at once, without calling the listener.
     */
    override fun loadIssueCoverImage(context: Context?, issue: IIssue, imageView: ImageView, requestedResolution: Int, listener: ImageLoadingListener?) {
        if (context == null) return
        val url = getCoverUrl(issue, requestedResolution)
        listener?.onLoadingStarted(url, imageView)
        // Loading into the ImageView cancels any earlier Glide request on that view, which keeps
        // recycled grid cells from showing another issue's cover.
        GlideApp.with(imageView).asBitmap().load(url)
            .placeholder(R.drawable.ctl_placeholder_cover_grid)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                    listener?.onLoadingFailed(url, imageView)
                    // Returning false lets Glide go on handling the failure or the result in the
                    // view; the listener only observes.
                    return false
                }

                override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    listener?.onLoadingComplete(url, imageView, resource)
                    return false
                }
            })
            .into(imageView)
    }

    /**
     * There is no view here, so the listener is given null in place of an ImageView. onLoadCleared
     * reports cancellation, after which the delivered bitmap must not be used.
     */
    override fun loadIssueCoverImage(context: Context?, issue: IIssue, requestedResolution: Int, listener: ImageLoadingListener) {
        if (context == null) return
        val url = getCoverUrl(issue, requestedResolution)
        listener.onLoadingStarted(url, null)
        GlideApp.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                listener.onLoadingComplete(url, null, resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                listener.onLoadingFailed(url, null)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                listener.onLoadingCancelled(url, null)
            }
        })
    }

    /** The cover file when Glide already holds it in its cache; [FileLoadingListener.onLoadingFail] otherwise. */
    override fun getCachedIssueCover(context: Context?, issue: IIssue, requestedResolution: Int, listener: FileLoadingListener) {
        // A null context reports failure at once, whereas the cover loaders return without calling
        // their listener.
        if (context == null) return listener.onLoadingFail()
        // With onlyRetrieveFromCache, Glide fails instead of downloading, so a cache miss ends in
        // onLoadFailed. downloadOnly gives the cached source file rather than a decoded bitmap.
        GlideApp.with(context).downloadOnly().load(getCoverUrl(issue, requestedResolution)).onlyRetrieveFromCache(true)
            .into(object : CustomTarget<File>() {
                override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                    listener.onLoadingComplete(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    listener.onLoadingFail()
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    // LISTENERS ===================================================================================

    override fun addOnDataSetChangeListener(listener: OnCatalogDataSetChangeListener) {
        // Adding a listener that is already present, as judged by equals, keeps one entry, so it
        // is notified once per event.
        if (!dataSetListeners.contains(listener)) dataSetListeners.add(listener)
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    override fun removeOnDataSetChangeListener(listener: OnCatalogDataSetChangeListener) {
        dataSetListeners.remove(listener)
    }

    override fun addOnPricesChangedListener(listener: OnIssuePricesChangeListener) {
        if (!pricesListeners.contains(listener)) pricesListeners.add(listener)
    }

    override fun removeOnPricesChangedListener(listener: OnIssuePricesChangeListener) {
        pricesListeners.remove(listener)
    }

    override fun addOnTestCatalogActivationListener(listener: OnTestCatalogActivationListener) {
        if (!testCatalogListeners.contains(listener)) testCatalogListeners.add(listener)
    }

    override fun removeOnTestCatalogActivationListener(listener: OnTestCatalogActivationListener) {
        testCatalogListeners.remove(listener)
    }
}
