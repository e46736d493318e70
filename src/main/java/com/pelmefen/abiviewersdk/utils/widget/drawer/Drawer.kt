package com.pelmefen.abiviewersdk.utils.widget.drawer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.sdk.config.LayoutType
import com.pelmefen.abiviewersdk.utils.widget.drawer.adapter.DrawerAdapter

/**
 * The list of a navigation drawer. Reports clicks on its entries to its item click listeners and
 * keeps the highlighted (selected) entry.
 */
class Drawer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    interface ItemClickListener {
        /** @return true when the click was handled, which stops the other listeners */
        fun onItemClick(recyclerView: RecyclerView?, view: View?, itemType: LayoutType, position: Int): Boolean
    }

    private val itemClickListeners = mutableListOf<ItemClickListener>()

    /** The selected position, NO_POSITION until an entry is selected. */
    var selectedItem: Int = NO_POSITION
        private set

    init {
        layoutManager = LinearLayoutManager(context)
    }

    fun addOnItemClickListener(listener: ItemClickListener) {
        itemClickListeners.add(listener)
    }

    /** Highlights the entry at [position] when it is selectable; other entries leave the selection as it is. */
    fun setItemSelected(position: Int) {
        val drawerAdapter = adapter as? DrawerAdapter<*> ?: return
        if (drawerAdapter.getItem(position)?.isSelectable != true) return
        val previous = selectedItem
        selectedItem = position
        drawerAdapter.selectedPosition = position
        if (previous != NO_POSITION) drawerAdapter.notifyItemChanged(previous)
        drawerAdapter.notifyItemChanged(position)
    }

    override fun onChildAttachedToWindow(child: View) {
        super.onChildAttachedToWindow(child)
        child.setOnClickListener { view ->
            val position = getChildAdapterPosition(view)
            val drawerAdapter = adapter as? DrawerAdapter<*>
            if (position != NO_POSITION && drawerAdapter != null) {
                val itemType = drawerAdapter.getLayoutType(position)
                itemClickListeners.any { it.onItemClick(this, view, itemType, position) }
            }
        }
    }
}
