/*
 * Binds a list of items to rows through three functions from the caller: one gives the row text,
 * one an optional image file, one the click action. The list is read again at each bind and is not
 * copied.
 */
package com.pelmefen.abiviewersdk.sdk.reader.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelmefen.abiviewersdk.R
import java.io.File

/** Rows of a title and, when there is one on disk, a thumbnail; used by the mosaic, index and search. */
class ReaderListAdapter<T>(
    private val items: List<T>,
    private val title: (T) -> CharSequence?,
    private val thumbnail: (T) -> File?,
    private val onClick: (T) -> Unit
) : RecyclerView.Adapter<ReaderListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.reader_item_thumbnail)
        val title: TextView = view.findViewById(R.id.reader_item_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.vdk_view_reader_list_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = title(item)
        // A thumbnail file that does not exist on disk counts as no thumbnail, so the image view
        // is hidden instead of being left blank.
        val file = thumbnail(item)?.takeIf { it.exists() }
        // Visibility is set on every bind because rows are recycled: a row that showed a thumbnail
        // must hide it when it is reused for an item without one.
        holder.thumbnail.visibility = if (file != null) View.VISIBLE else View.GONE
        if (file != null) Glide.with(holder.thumbnail).load(file).into(holder.thumbnail)
        // The listener captures this position's item, so a recycled row always fires the action of
        // the item it now shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
