/*
 * Base fragment for a note archive. It inflates its binding, gets the grid adapter from the
 * subclass in onViewCreated and attaches it with a GridLayoutManager sized by a column resource.
 * The span lookup asks that adapter for each position's view type, so headers fill a row and notes
 * take one cell.
 */
package com.pelmefen.abiviewersdk.userContent.bookmark.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.UscoFragmentNoteArchiveBinding
import com.pelmefen.abiviewersdk.ui.BaseFragment
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.AbsNoteArchiveGridAdapter

/**
 * Note grid: the subclass supplies the adapter; header rows span the whole width.
 */
abstract class AbsNoteArchiveFragment : BaseFragment<UscoFragmentNoteArchiveBinding>() {

    /**
     * Assigned only in onViewCreated; any earlier read throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var adapter: AbsNoteArchiveGridAdapter
        private set

    abstract fun onCreateGridViewAdapter(): AbsNoteArchiveGridAdapter

    /**
     * false is passed whatever attachToRoot says, so the inflater never adds the view to parent.
     */
    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): UscoFragmentNoteArchiveBinding =
        UscoFragmentNoteArchiveBinding.inflate(inflater, parent, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = onCreateGridViewAdapter()
        val columns = resources.getInteger(R.integer.usco_archive_note_grid_columns)
        binding.uscoArchiveNotesRecyclerView.layoutManager = GridLayoutManager(requireContext(), columns).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // With 2 columns, a header spans 2 cells and starts its own row, while each note
                // spans 1.
                override fun getSpanSize(position: Int): Int =
                    if (adapter.getItemViewType(position) == AbsNoteArchiveGridAdapter.VIEW_TYPE_HEADER) columns else 1
            }
        }
        binding.uscoArchiveNotesRecyclerView.adapter = adapter
    }
}
