/*
 * Base fragment for a bookmark archive. It inflates its binding, asks the subclass for a grid
 * adapter in onViewCreated and attaches it to the RecyclerView with a GridLayoutManager whose
 * column count comes from a resource. The span lookup queries that same adapter, so header rows
 * take a whole row while other items take one cell.
 */
package com.pelmefen.abiviewersdk.userContent.bookmark.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.UscoFragmentBookmarkArchiveBinding
import com.pelmefen.abiviewersdk.ui.BaseFragment
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.AbsBookmarkArchiveGridAdapter

/**
 * Bookmark grid: the subclass supplies the adapter; header rows span the whole width.
 */
abstract class AbsBookmarkArchiveFragment : BaseFragment<UscoFragmentBookmarkArchiveBinding>() {

    /**
     * Set only in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var adapter: AbsBookmarkArchiveGridAdapter
        private set

    abstract fun onCreateGridViewAdapter(): AbsBookmarkArchiveGridAdapter

    /**
     * attachToRoot is ignored and false is passed, so the inflater never adds the view to parent.
     */
    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): UscoFragmentBookmarkArchiveBinding =
        UscoFragmentBookmarkArchiveBinding.inflate(inflater, parent, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = onCreateGridViewAdapter()
        val columns = resources.getInteger(R.integer.usco_archive_bookmark_grid_columns)
        binding.uscoArchiveBookmarkRecyclerView.layoutManager = GridLayoutManager(requireContext(), columns).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // With 3 columns, a header returns 3 and fills its row, while items return 1, so
                // three items share a row.
                override fun getSpanSize(position: Int): Int =
                    if (adapter.getItemViewType(position) == AbsBookmarkArchiveGridAdapter.VIEW_TYPE_HEADER) columns else 1
            }
        }
        binding.uscoArchiveBookmarkRecyclerView.adapter = adapter
    }
}
