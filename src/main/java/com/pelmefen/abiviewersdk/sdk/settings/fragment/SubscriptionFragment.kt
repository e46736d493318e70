package com.pelmefen.abiviewersdk.sdk.settings.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the magazine editions to subscribe to.
 */
class SubscriptionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateLayout()
    }

    // TODO(#8): the editions (SubscriptionSelectEditionAdapter) with their prices; a click buys the
    // edition's subscription, or opens subscriptionExternalLink when in-app purchase is off.
    fun populateLayout() {
    }

    companion object {
        private const val ARG_MAGAZINE_EDITION_ID = "magazine_edition_id"

        fun newInstance(magazineEditionId: String?) = SubscriptionFragment().apply {
            arguments = bundleOf(ARG_MAGAZINE_EDITION_ID to magazineEditionId)
        }
    }
}
