package com.pelmefen.abiviewersdk.utils.widget.recyclerView

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration

/**
 * The theme's list divider between the items of a vertical list.
 */
class RecyclerViewSimpleDividerDecoration(context: Context) : DividerItemDecoration(context, VERTICAL)
