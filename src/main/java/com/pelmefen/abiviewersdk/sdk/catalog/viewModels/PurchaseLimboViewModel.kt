/*
 * Backs a purchase screen for a single issue, identified by issueId and issueAuth, which the
 * caller sets first. Each method looks the issue up again through CatalogDataManager, so it sees
 * the catalog as it stands at that moment. loadIssue posts a state snapshot to
 * purchaseLimboStateLiveData. Purchase and restore run in viewModelScope through
 * performPurchaseItem and restorePurchaseItems, helpers that come from BaseViewModel. fetchCatalog
 * refreshes the whole catalog, and downloadIssue hands the issue to IssueDataManager.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.viewModels

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.pelmefen.abiviewersdk.billing.Purchases
import com.pelmefen.abiviewersdk.catalog.WSCatalogDescriptor
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.ICatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.IStoreProductContent
import com.pelmefen.abiviewersdk.core.OnFetchDataListener
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.ui.BaseViewModel
import com.pelmefen.abiviewersdk.utils.livedata.Event
import kotlinx.coroutines.launch
import timber.log.Timber

class PurchaseLimboViewModel: BaseViewModel() {

    /**
     * While this is null, the lookups return null, loadIssue posts a state with null issue and
     * local state, and downloadIssue does nothing.
     */
    internal var issueId: String? = null
    internal var issueAuth = false
    internal var purchaseLimboStateLiveData: MutableLiveData<Event<PurchaseLimboState?>> = MutableLiveData<Event<PurchaseLimboState?>>()

    internal fun loadIssue(context: Context) {
        // postValue lets loadIssue be called from any thread; observers get the value on the main
        // thread.
        purchaseLimboStateLiveData.postValue(
            Event(PurchaseLimboState(
                issueId?.let { CatalogDataManager.getInstance().getIssueById(context, it) },
                issueAuth,
                issueId?.let { IssueDataManager.getInstance().getIssueLocalState(it) }
            ))
        )
    }

    fun getIssueLabel(context: Context) : String? {
        issueId?.let {
            // Uses the shared CatalogViewModel.formatter, the same one downloadIssue uses for its
            // label.
            return CatalogDataManager.getInstance().getIssueById(context, it)?.getLabel(
                CatalogViewModel.formatter)
        }
        return null
    }

    fun getMagazineId(context: Context) : String? {
        issueId?.let {
            return CatalogDataManager.getInstance().getIssueById(context, it)?.magazineEditionId
        }
        return null
    }

    /**
     * Uses the issueId argument, not the field.
     */
    internal fun performPurchase(issueId: String?, context: Activity) {
        var performPurchaseItem: List<IStoreProductContent>? = null
        issueId?.let {
            performPurchaseItem = CatalogDataManager.getInstance().getIssueById(context, it)?.getStoreProductContentList()
        }

        // A null issue id, an unknown issue or a missing or empty product list logs a warning and
        // returns before any coroutine starts.
        if (performPurchaseItem.isNullOrEmpty()) {
            Timber.w("Cannot retrieve store product content list for the issue %s", issueId)
            return
        }

        viewModelScope.launch {
            performPurchaseItem(
                activity = context,
                sku = performPurchaseItem!!.first().getStoreProductSku().toString(),
                type = Purchases.ItemType.ENTITLED
            )
        }
    }

    internal fun fetchCatalog(context: Context, completion: (() -> Unit)) {
        val appId = CatalogDataManager.getInstance().configuration.appId.toString()
        val platform = CatalogDataManager.getInstance().configuration.platform.toString()
        val wsCatalogDescriptor = WSCatalogDescriptor()
            .setApplicationId(appId).setPlatform(platform).setLevel("full")

        CatalogDataManager.getInstance().fetchCatalog(
            context,
            wsCatalogDescriptor ,
            object :
                OnFetchDataListener<ICatalogDataManager.FetchCatalogResultState> {

                override fun onFetchSuccess(data: ICatalogDataManager.FetchCatalogResultState) {
                    completion()
                }

                // Errors are ignored, so completion runs only after a successful fetch.
                override fun onFetchError(
                    data: ICatalogDataManager.FetchCatalogResultState,
                    error: Throwable?
                ) {
                }
            }
        )
    }

    internal  fun restorePurchases(context: Activity) {
        viewModelScope.launch {
            restorePurchaseItems(context)
        }
    }

    internal fun downloadIssue(
        context: Context?,
        completion: ((success: Boolean) -> Unit)
    ) {
        // Without a context, nothing happens and completion is never called.
        if (context == null) return

        // If the issue is not found or has no label, the raw id is used instead, e.g. id "abc"
        // gives label "abc".
        val issueLabel = issueId?.let { CatalogDataManager.getInstance().getIssueById(context, it)?.getLabel(
            CatalogViewModel.formatter) } ?: issueId

        // If issueId is null, no download starts and completion is never called.
        issueId?.let {
            IssueDataManager.getInstance().downloadIssueStart(
                context,
                it,
                issueLabel,
            ) { success -> completion(success) }
        }
    }
}
