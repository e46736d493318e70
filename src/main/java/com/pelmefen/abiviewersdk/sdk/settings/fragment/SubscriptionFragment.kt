/*
 * Shows magazine editions in a RecyclerView built in code and turns a click into a purchase or a
 * browser launch. The optional edition id goes from newInstance through the arguments to
 * populateLayout, which filters the catalog's edition map and wraps it in the adapter. onItemClick
 * maps a row position back to an edition id through that same adapter, so the rows and the ids
 * always come from one map.
 */
package com.pelmefen.abiviewersdk.sdk.settings.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.billing.Purchases
import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.sdk.settings.adapter.SubscriptionSelectEditionAdapter
import kotlinx.coroutines.launch

/**
 * Lists the magazine editions to subscribe to (only the given one, if any). A click buys the edition's
 * subscription (its sku is the edition id), or opens subscriptionExternalLink when in-app purchase is off.
 */
class SubscriptionFragment : Fragment(), SubscriptionSelectEditionAdapter.OnItemClickListener {

    private var adapter: SubscriptionSelectEditionAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateLayout()
    }

    fun populateLayout() {
        val editionId = arguments?.getString(ARG_MAGAZINE_EDITION_ID)
        val editions = CatalogDataManager.getInstance().magazineEditionMap
        // retainAll on the keys view removes the entries from the map itself. For example, an id
        // that is not in the catalog leaves an empty list.
        if (editionId != null) editions.keys.retainAll(setOf(editionId))
        adapter = SubscriptionSelectEditionAdapter(editions).also { it.setClickListener(this) }
        (view as? RecyclerView)?.adapter = adapter
    }

    override fun onItemClick(view: View?, position: Int) {
        // A click can arrive for a row that is already detached from the adapter, which reports
        // NO_POSITION.
        if (position == RecyclerView.NO_POSITION) return
        val editionId = adapter?.getSelectedEditionId(position) ?: return
        val purchasesManager = PurchasesManager.getInstance()
        // The in-app path needs the host activity for the billing flow. lifecycleScope cancels the
        // suspend call if the fragment is destroyed.
        if (purchasesManager.isInAppPurchaseEnable) {
            val activity = activity ?: return
            lifecycleScope.launch { purchasesManager.launchPurchase(activity, editionId, Purchases.ItemType.SUBSCRIPTION) }
        } else {
            // If purchases are off and no external link is configured, the click does nothing.
            purchasesManager.subscriptionExternalLink?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
    }

    companion object {
        private const val ARG_MAGAZINE_EDITION_ID = "magazine_edition_id"

        /**
         * A null id is stored in the bundle as null, so populateLayout keeps every edition.
         */
        fun newInstance(magazineEditionId: String?) = SubscriptionFragment().apply {
            arguments = bundleOf(ARG_MAGAZINE_EDITION_ID to magazineEditionId)
        }
    }
}
