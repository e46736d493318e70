/*
 * Binds note entries and headers to a grid, loads each thumbnail through Glide and shows the
 * title, content and page label. Taps on four views of a cell go to an optional listener. One
 * shared click listener finds the tapped holder through the RecyclerView stored at attachment,
 * then reads the entry at that holder's current position in the current list.
 */
package com.pelmefen.abiviewersdk.userContent.bookmark.adapter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.glide.GlideApp
import com.pelmefen.abiviewersdk.sdk.Utils
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import java.io.File

/**
 * Adapter class for grid based recycler view
 */
class NoteArchiveGridAdapter(
    private val context: Context,
    private var mData: List<IItem>
) : AbsNoteArchiveGridAdapter() {

    /**
     * Read on every tap, so it can be set or cleared at any time; while it is null, taps are
     * dropped.
     */
    private var mOnViewHolderClickListener: OnViewHolderClickListener? = null

    interface IItem {
        val id: String?
        val label: String?
        val title: String?
        val content: String?
        val fileThumb: File?
        val type: Int
        val bitmapThumb: Bitmap?
        val position: Int?
    }

    interface OnViewHolderClickListener {
        fun onNoteContentClick(recyclerView: RecyclerView?, item: IItem?)
        fun onNoteThumbClick(recyclerView: RecyclerView?, item: IItem?)
        fun onNoteGotoPageLabelClick(recyclerView: RecyclerView?, item: IItem?)
        fun onNoteGotoNoteLabelClick(recyclerView: RecyclerView?, item: IItem?)
    }

    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (mData[position].type) {
            VIEW_TYPE_HEADER -> VIEW_TYPE_HEADER
            else -> VIEW_TYPE_ITEM
        }
    }

    /**
     * Click listeners are attached once per holder here rather than on each bind, so recycled
     * holders keep them. Views absent from the inflated layout are skipped by the null-safe calls.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return super.onCreateViewHolder(parent, viewType).apply {
            imageView?.setOnClickListener(mOnClickListener)
            gotoPageTextView?.setOnClickListener(mOnClickListener)
            gotoNoteTextView?.setOnClickListener(mOnClickListener)
            messageTextView?.setOnClickListener(mOnClickListener)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: IItem = mData[position]
        val fileThumb = item.fileThumb
        // Above API level M the file becomes a URI through Utils.getUriForFile; otherwise it
        // becomes a file URI. The string is then percent-decoded for Glide. For example, on
        // SDK_INT 23, which is M itself, the file-URI branch runs, because the check is strictly
        // greater.
        val thumbUri =
            (if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) fileThumb?.let {
                Utils.getUriForFile(
                    context,
                    it
                ).toString()
            } else fileThumb?.let { Uri.fromFile(it).toString() }).let {
                Uri.decode(it)
            }

        holder.imageView?.apply {
            GlideApp.with(this)
                .load(thumbUri)
                .placeholder(R.drawable.usco_issue_placeholder_grid)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(this)
        }

        holder.headerTitleTextView?.apply {
            text = item.title
        }
        holder.messageTextView?.apply {
            text = item.content
        }
        holder.gotoPageTextView?.apply {
            // String concatenation turns a null label into the text "null ➔".
            text = item.label + " ➔"
        }
    }

    /**
     * Entries with equal ids, or with null ids hashed as 0, share a stable id.
     */
    override fun getItemId(position: Int): Long {
        return (mData[position].id?.hashCode() ?: 0).toLong()
    }

    fun getItemInPosition(position: Int): IItem {
        return mData[position]
    }

    fun updateDataSet(itemList: List<IItem>) {
        this.mData = itemList
        notifyDataSetChanged()
    }

    /**
     * Clicks are ignored when no listener is set. They are also ignored before attachment, because
     * the holder is found through the stored RecyclerView, and while the holder has no position
     * (after a data set change, until the next layout).
     */
    private val mOnClickListener = View.OnClickListener {
        if (mOnViewHolderClickListener == null) return@OnClickListener

        // findContainingViewHolder walks up from the tapped view to its cell. The safe cast gives
        // null when the holder is not this adapter's type.
        val viewHolder: ViewHolder? =
            recyclerView?.findContainingViewHolder(it) as? ViewHolder

        if (viewHolder != null && viewHolder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
            // Branches are tried in the order content, thumbnail, page label, note label, and the
            // first equal one wins. A null holder field gives a null branch value, which never
            // equals the view's Int id.
            when (it.id) {
                viewHolder.messageTextView?.id -> {
                    mOnViewHolderClickListener?.onNoteContentClick(
                        recyclerView,
                        mData[viewHolder.bindingAdapterPosition]
                    )
                }
                viewHolder.imageView?.id -> {
                    mOnViewHolderClickListener?.onNoteThumbClick(
                        recyclerView,
                        mData[viewHolder.bindingAdapterPosition]
                    )
                }
                viewHolder.gotoPageTextView?.id -> {
                    mOnViewHolderClickListener?.onNoteGotoPageLabelClick(
                        recyclerView,
                        mData[viewHolder.bindingAdapterPosition]
                    )
                }
                viewHolder.gotoNoteTextView?.id -> {
                    mOnViewHolderClickListener?.onNoteGotoNoteLabelClick(
                        recyclerView,
                        mData[viewHolder.bindingAdapterPosition]
                    )
                }
            }
        }
    }

    fun setOnViewHolderClickListener(onViewHolderClickListener: OnViewHolderClickListener?) {
        this.mOnViewHolderClickListener = onViewHolderClickListener
    }

    /**
     * Position is required here, and wrappedData carries the caller's own object, reachable by
     * casting an entry from getItemInPosition or from a click callback.
     */
    class Item<T>(
        override val id: String?,
        override val title: String?,
        override val content: String?,
        override val fileThumb: File?,
        val wrappedData: T,
        override val position: Int,
        override val label: String?
    ) : IItem {
        override val type = VIEW_TYPE_ITEM
        override val bitmapThumb: Bitmap? = null
    }

    /**
     * Headers carry only an id and title. Every other field is fixed at null, and the type is the
     * header constant.
     */
    class ItemHeader(
        override var id: String?,
        override var title: String?,
    ) : IItem {
        override val type = VIEW_TYPE_HEADER
        override val bitmapThumb: Bitmap? = null
        override val fileThumb: File? = null
        override val label: String? = null
        override val content: String? = null
        override val position: Int? = null
    }
}
