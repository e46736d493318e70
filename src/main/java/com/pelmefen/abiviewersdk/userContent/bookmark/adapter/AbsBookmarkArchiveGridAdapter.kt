/*
 * Inflates the views and holders for a bookmark archive grid, while subclasses supply the item
 * count, view types and binding. The view type picks one of two layouts, and each holder looks up
 * its thumbnail and title views once by id. Either field is null when the inflated layout lacks
 * that id.
 */
package com.pelmefen.abiviewersdk.userContent.bookmark.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmefen.abiviewersdk.R

abstract class AbsBookmarkArchiveGridAdapter : RecyclerView.Adapter<AbsBookmarkArchiveGridAdapter.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_ITEM = 1
        const val VIEW_TYPE_HEADER = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Any view type other than the two constants throws, so a subclass's getItemViewType must
        // return only these values.
        val view: View = when (viewType) {
            VIEW_TYPE_ITEM -> inflater.inflate(R.layout.usco_view_bookmark_archive_grid_item, parent, false)
            VIEW_TYPE_HEADER -> inflater.inflate(R.layout.usco_view_bookmark_archive_grid_header, parent, false)
            else -> throw IllegalStateException()
        }

        return ViewHolder(view)
    }

    class ViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView) {
        var imageView: ImageView? = itemLayoutView.findViewById(R.id.usco_archive_bookmark_grid_item_thumbnail)
        var titleLabel: TextView? = itemLayoutView.findViewById(R.id.usco_archive_bookmark_grid_item_title)
    }
}
