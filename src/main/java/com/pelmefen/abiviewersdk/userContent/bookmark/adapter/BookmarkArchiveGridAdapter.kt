/*
 * Binds a list of bookmark entries and headers to the grid, showing a thumbnail and label for
 * each. Entries are either Item, which wraps caller data with an optional thumbnail file, or
 * ItemHeader. The type each entry reports picks its layout, and the hash of its id gives the
 * stable item id. updateDataSet swaps the whole list and rebinds every cell.
 */
package com.pelmefen.abiviewersdk.userContent.bookmark.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.glide.GlideApp
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import java.io.File

/**
 * Adapter class for grid based recycler view
 */
class BookmarkArchiveGridAdapter(private var mData: List<IItem>) :
    AbsBookmarkArchiveGridAdapter() {

    interface IItem {
        val id: String?
        val label: String?
        val fileThumb: File?
        val type: Int
        val bitmapThumb: Bitmap?
        val position: Int?
    }

    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any type other than VIEW_TYPE_HEADER falls back to the item layout, so an entry's type
        // never reaches the throwing branch in onCreateViewHolder.
        return when (mData[position].type) {
            VIEW_TYPE_HEADER -> VIEW_TYPE_HEADER
            else -> VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(
        holder: AbsBookmarkArchiveGridAdapter.ViewHolder,
        position: Int
    ) {
        val item = mData[position]
        // A ready bitmap wins over the file, which is decoded synchronously during binding. If
        // both are absent or decoding returns null, Glide loads the placeholder with a 200 ms
        // cross-fade instead.
        holder.imageView?.apply {
            (
                    item.bitmapThumb
                        ?: item.fileThumb?.let {
                            BitmapFactory.decodeFile(it.absolutePath)
                        })?.apply {
                holder.imageView?.setImageBitmap(this)
            } ?: run {
                holder.imageView?.let {
                    GlideApp.with(it)
                        .load(R.drawable.usco_issue_placeholder_grid)
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .into(it)
                }
            }
        }

        holder.titleLabel?.apply {
            holder.titleLabel?.text = item.label
        }
    }

    override fun getItemId(position: Int): Long {
        // Entries with equal id strings share a stable id, and so do entries with a null id, which
        // maps to 0.
        return (mData[position].id?.hashCode() ?: 0).toLong()
    }

    fun getItemInPosition(position: Int): IItem {
        return mData[position]
    }

    fun updateDataSet(itemList: List<IItem>) {
        this.mData = itemList
        notifyDataSetChanged()
    }

    fun getDataSet(): List<IItem> {
        return mData
    }

    class Item<T>(
        override var id: String,
        override var label: String,
        override var fileThumb: File?,
        var wrappedData: T,
        override val position: Int
    ) : IItem {
        override val type = VIEW_TYPE_ITEM
        override val bitmapThumb: Bitmap? = null
    }

    class ItemHeader(
        override var id: String?,
        override var label: String?
    ) : IItem {
        override val type = VIEW_TYPE_HEADER
        override val bitmapThumb: Bitmap? = null
        override val fileThumb: File? = null
        override val position: Int? = null
    }
}
