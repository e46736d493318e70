package com.pelmefen.abiviewersdk.catalog.interfaces

import android.content.Context
import android.widget.ImageView
import com.pelmefen.abiviewersdk.catalog.WSCatalogDescriptor
import com.pelmefen.abiviewersdk.catalog.listeners.FileLoadingListener
import com.pelmefen.abiviewersdk.catalog.listeners.ImageLoadingListener
import com.pelmefen.abiviewersdk.catalog.listeners.OnCatalogDataSetChangeListener
import com.pelmefen.abiviewersdk.catalog.listeners.OnIssuePricesChangeListener
import com.pelmefen.abiviewersdk.catalog.listeners.OnTestCatalogActivationListener
import com.pelmefen.abiviewersdk.core.OnFetchDataListener
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState

interface ICatalogDataManager {

    enum class FetchCatalogResultState {
        SUCCESS,
        FAIL
    }

    val isTestCatalogModeEnabled: Boolean

    /** The magazine editions of the catalog, by edition id, in their position order. */
    val magazineEditionMap: LinkedHashMap<String, IMagazineEdition>?

    fun checkForUpdates(context: Context)

    /**
     * Fetches the catalog the descriptor names, stores it in the local tables, then tells the data
     * set listeners and [listener] (on the main thread).
     */
    fun fetchCatalog(context: Context, descriptor: WSCatalogDescriptor, listener: OnFetchDataListener<FetchCatalogResultState>?)

    fun getIssueList(context: Context): List<IIssue>?
    fun getIssueById(context: Context, issueId: String): IIssue?
    fun getIssueListForMagazineIds(context: Context, magazineIds: List<String>): List<IIssue>?
    fun getIssueListForState(context: Context, state: IIssueLocalState.State): List<IIssue>?

    /** Asks the store for the prices of the issues' products; price listeners are told on change. */
    suspend fun requestIssuePrices(context: Context, issueList: List<IIssue>)

    fun loadIssueCoverImage(context: Context?, issue: IIssue, imageView: ImageView, requestedResolution: Int, listener: ImageLoadingListener? = null)
    fun loadIssueCoverImage(context: Context?, issue: IIssue, requestedResolution: Int, listener: ImageLoadingListener)
    fun getCachedIssueCover(context: Context?, issue: IIssue, requestedResolution: Int, listener: FileLoadingListener)

    fun addOnDataSetChangeListener(listener: OnCatalogDataSetChangeListener)
    fun removeOnDataSetChangeListener(listener: OnCatalogDataSetChangeListener)
    fun addOnPricesChangedListener(listener: OnIssuePricesChangeListener)
    fun removeOnPricesChangedListener(listener: OnIssuePricesChangeListener)
    fun addOnTestCatalogActivationListener(listener: OnTestCatalogActivationListener)
    fun removeOnTestCatalogActivationListener(listener: OnTestCatalogActivationListener)
}
