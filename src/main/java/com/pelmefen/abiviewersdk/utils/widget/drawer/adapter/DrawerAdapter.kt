/*
 * Feeds a drawer list from a fixed item list. getItemViewType sorts each item into custom, header
 * or standard. onCreateViewHolder hands custom types to the subclass and builds a plain TextView
 * for the other two: a thin gray bar for headers and a padded label for standard entries.
 * onBindViewHolder fills those TextViews and picks their background from selectedPosition. Writing
 * selectedPosition doesn't redraw anything, so whoever changes it must also notify the old and new
 * rows.
 */
package com.pelmefen.abiviewersdk.utils.widget.drawer.adapter

import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.sdk.AbiDrawerItem
import com.pelmefen.abiviewersdk.sdk.config.LayoutType
import com.pelmefen.abiviewersdk.utils.device.DisplayUtils

/**
 * Adapter of a [com.pelmefen.abiviewersdk.utils.widget.drawer.Drawer]: standard entries show their
 * label, section headers a divider, and entries with a custom view the subclass's view holder.
 */
abstract class DrawerAdapter<T : AbiDrawerItem<*>>(private val itemList: List<T>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** The highlighted position, set by the drawer. */
    var selectedPosition: Int = RecyclerView.NO_POSITION

    /**
     * Called only for items whose hasCustomView() is true, so viewType here is always
     * VIEW_TYPE_CUSTOM.
     */
    abstract fun onCreateCustomViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    /**
     * Replaces all built-in binding for custom items, so selectedPosition is not applied here; the
     * subclass must draw its own highlight.
     */
    abstract fun onBindCustomViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    /**
     * Returns null for any position outside the list, including NO_POSITION (-1), so callers may
     * pass a position without checking it first.
     */
    fun getItem(position: Int): T? = itemList.getOrNull(position)

    /** How a click on the entry is reported: headers as header, every other entry as standard. */
    fun getLayoutType(position: Int): LayoutType =
        if (getItem(position)?.isSectionHeader == true) LayoutType.ITEM_VIEW_HEADER_TYPE else LayoutType.ITEM_VIEW_STANDARD_TYPE

    override fun getItemCount(): Int = itemList.size

    /**
     * A custom view takes precedence over the header flag, so a header with a custom view is drawn
     * by the subclass while getLayoutType still reports it as a header. Unlike getItem, this
     * throws for an out-of-range position.
     */
    override fun getItemViewType(position: Int): Int {
        val item = itemList[position]
        return when {
            item.hasCustomView() -> VIEW_TYPE_CUSTOM
            item.isSectionHeader -> LayoutType.ITEM_VIEW_HEADER_TYPE.value
            else -> LayoutType.ITEM_VIEW_STANDARD_TYPE.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // VIEW_TYPE_CUSTOM must not equal either LayoutType value, or standard or header rows
        // would be sent to the subclass.
        if (viewType == VIEW_TYPE_CUSTOM) return onCreateCustomViewHolder(parent, viewType)
        val view = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (viewType == LayoutType.ITEM_VIEW_HEADER_TYPE.value) {
                // TextView.height fixes the row at exactly this many pixels, so a header shows as
                // a one-dp line and never shows text.
                height = DisplayUtils.dpToPx(context, 1)
                setBackgroundColor(Color.LTGRAY)
            } else {
                val padding = DisplayUtils.dpToPx(context, 16)
                setPadding(padding, padding, padding, padding)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }
        // RecyclerView.ViewHolder is abstract, hence the empty subclass; binding reaches the
        // TextView only through itemView.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Works the type out again from the item instead of reading holder.itemViewType; both come
        // from getItemViewType.
        if (getItemViewType(position) == VIEW_TYPE_CUSTOM) return onBindCustomViewHolder(holder, position)
        val item = itemList[position]
        (holder.itemView as TextView).text = if (item.isSectionHeader) null else item.label?.toString()
        // A background is set on every bind, transparent included, so a recycled row that was
        // highlighted loses the highlight. Headers stay gray even when selectedPosition points at
        // them.
        holder.itemView.setBackgroundColor(
            when {
                item.isSectionHeader -> Color.LTGRAY
                position == selectedPosition -> SELECTED_COLOR
                else -> Color.TRANSPARENT
            }
        )
    }

    companion object {
        /**
         * Must stay apart from the LayoutType values that getItemViewType returns for the other
         * rows.
         */
        private const val VIEW_TYPE_CUSTOM = 100
        private const val SELECTED_COLOR = 0x1F000000
    }
}
