/*
 * Inflates an item or header layout by view type for a note archive grid and keeps the
 * RecyclerView the adapter is attached to, so subclasses can map a tapped view back to its holder.
 * One holder class serves both layouts: each field is looked up by id and stays null when the
 * inflated layout has no such view.
 */
package com.pelmefen.abiviewersdk.userContent.bookmark.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmefen.abiviewersdk.R

abstract class AbsNoteArchiveGridAdapter : RecyclerView.Adapter<AbsNoteArchiveGridAdapter.ViewHolder>() {

    /**
     * Null until onAttachedToRecyclerView runs, and this class never clears it, so after
     * detachment it still holds the last RecyclerView.
     */
    private var mRecyclerView: RecyclerView? = null

    companion object {
        const val VIEW_TYPE_ITEM = 1
        const val VIEW_TYPE_HEADER = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // An unknown view type throws IllegalStateException, so subclasses must report only these
        // two constants.
        val view: View = when (viewType) {
            VIEW_TYPE_ITEM -> inflater.inflate(R.layout.usco_view_note_archive_grid_item, parent, false)
            VIEW_TYPE_HEADER -> inflater.inflate(R.layout.usco_view_note_archive_grid_header, parent, false)
            else -> throw IllegalStateException()
        }

        return ViewHolder(view)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    val recyclerView: RecyclerView?
        get() = mRecyclerView

    class ViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView) {
        var imageView: ImageView? =
            itemLayoutView.findViewById(R.id.usco_archive_note_grid_item_thumbnail)

        var gotoPageTextView: TextView? = itemLayoutView
            .findViewById(R.id.usco_archive_note_grid_item_gotoPage_label)

        var messageTextView: TextView? = itemLayoutView
            .findViewById(R.id.usco_archive_note_grid_item_message)

        var gotoNoteTextView: TextView? = itemLayoutView
            .findViewById(R.id.usco_archive_note_grid_item_gotoNote_label)

        var headerTitleTextView: TextView? = itemLayoutView
            .findViewById(R.id.usco_archive_note_grid_item_header_title)
    }
}
