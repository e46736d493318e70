package com.pelmefen.abiviewersdk.ui

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelmefen.abiviewersdk.billing.Purchases
import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.utils.livedata.Event

abstract class BaseViewModel : ViewModel() {

    /**
     * Observed by BaseActivity: Event(true) shows its wait dialog, Event(false) dismisses it.
     */
    val loading: MutableLiveData<Event<Boolean>> = MutableLiveData()

    /** The outcome comes through PurchasesManager's IPurchaseManagerCallbacks. */
    protected suspend fun performPurchaseItem(activity: Activity, sku: String, type: Purchases.ItemType) =
        PurchasesManager.getInstance().launchPurchase(activity, sku, type)

    protected suspend fun restorePurchaseItems(activity: Activity) =
        PurchasesManager.getInstance().launchRestorePurchases(activity)
}
