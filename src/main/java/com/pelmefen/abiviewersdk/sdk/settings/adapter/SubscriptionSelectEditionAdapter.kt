/*
 * Shows each magazine edition's name in a RecyclerView list and reports taps by position. The
 * editions are copied once from the map's values in its iteration order, so a position always
 * points at the same edition. A caller registers an OnItemClickListener, and on a tap it can turn
 * the reported position back into an edition id with getSelectedEditionId.
 */
package com.pelmefen.abiviewersdk.sdk.settings.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.pelmefen.abiviewersdk.catalog.interfaces.IMagazineEdition
import com.pelmefen.abiviewersdk.databinding.VdkViewSubscriptionsSelectEditionItemBinding
import com.pelmefen.abiviewersdk.utils.string.StringUtils
import com.google.android.material.textview.MaterialTextView

class SubscriptionSelectEditionAdapter(editionsMap: LinkedHashMap<String, IMagazineEdition>) :
    RecyclerView.Adapter<SubscriptionSelectEditionAdapter.EditionHolder>() {

    /**
     * Holds the map's values in the map's insertion order, with no sorting applied, and is never
     * changed after init.
     */
    private val sortEditionsList: List<IMagazineEdition>
    private var clickListener: OnItemClickListener? = null

    init {
        sortEditionsList = editionsMap.values.toList()
    }

    inner class EditionHolder(binding: VdkViewSubscriptionsSelectEditionItemBinding) :
        RecyclerView.ViewHolder(binding.root),
        View.OnClickListener {

        private val container: LinearLayout = binding.container
        val label: MaterialTextView = binding.label

        init {
            container.setOnClickListener(this)
        }

        /**
         * Passes the holder's current bindingAdapterPosition, which indexes sortEditionsList and
         * so can be given straight to getSelectedEditionId.
         */
        override fun onClick(view: View) {
            if (clickListener != null) {
                clickListener?.onItemClick(view, bindingAdapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : EditionHolder {
        val binding: VdkViewSubscriptionsSelectEditionItemBinding = VdkViewSubscriptionsSelectEditionItemBinding.inflate(LayoutInflater.from(parent.context),parent, false)
        return EditionHolder(binding)
    }

    override fun getItemCount(): Int {
        return sortEditionsList.size
    }

    override fun onBindViewHolder(holder: EditionHolder, position: Int) {
        // When the name fails the check, the label is cleared, so a recycled row shows no other
        // edition's name.
        if (StringUtils.isValidString(sortEditionsList[position].name, 1)) {
            holder.label.text = sortEditionsList[position].name
        } else {
            holder.label.text = null
        }
    }

    fun setClickListener(itemClickListener: OnItemClickListener?) {
        clickListener = itemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /**
     * Returns null instead of the id when the id fails the same StringUtils.isValidString check
     * with argument 1 that decides whether a name is shown.
     */
    fun getSelectedEditionId(position: Int) : String? {
        val selectedEditionId: String? = sortEditionsList[position].id

        return if (StringUtils.isValidString(selectedEditionId, 1)) {
            selectedEditionId
        } else null
    }
}
