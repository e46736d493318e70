/*
 * Supplies the shared plumbing of the newsstand issue adapters. It remembers the RecyclerView it
 * is attached to, marks position 0 as view type 1 and every other position as 0, and inflates the
 * same cell layout for both. Subclasses bind the items and give the item count. A grid layout
 * manager can read the view type to size the first cell.
 */
package com.pelmefen.abiviewersdk.catalog.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.R

/**
 * Base of the newsstand issue adapters: the first issue is the main item (view type 1), the
 * others are grid items (view type 0).
 */
abstract class AbsNewsstandIssueAdapter(protected val activity: Activity) :
    RecyclerView.Adapter<NewsstandMagazineGridViewHolder>() {

    /**
     * This is null until the adapter is attached and null again after it is detached, so
     * subclasses must check it before using it to scroll or find holders.
     */
    protected var recyclerView: RecyclerView? = null
        private set

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * For example, positions 0, 1 and 2 give types 1, 0 and 0; an empty list asks for no type at
     * all.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 1 else 0

    /**
     * Both view types share one layout and one holder class, and viewType is not read. Any
     * difference between the main item and the grid items must come from binding or from the span
     * size.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsstandMagazineGridViewHolder =
        NewsstandMagazineGridViewHolder(
            LayoutInflater.from(activity).inflate(R.layout.ctl_view_newsstand_issue_item, parent, false)
        )
}
