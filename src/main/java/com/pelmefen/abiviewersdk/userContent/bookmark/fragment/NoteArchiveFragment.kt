/*
 * Shows the host's notes in a grid and routes taps on parts of each note card back to the host.
 * The host must implement DataProvider, which is checked on attach, supplies the note items and
 * receives content and thumbnail clicks. Unlike the bookmark grid, clicks arrive through the
 * adapter's view holder callbacks on this fragment, not through the RecyclerView touch listener.
 * Note-change and catalog-activation callbacks are registered in onCreate and removed in
 * onDestroy. Each one reloads the full list from the host and refreshes the empty label.
 */
package com.pelmefen.abiviewersdk.userContent.bookmark.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.listeners.OnTestCatalogActivationListener
import com.pelmefen.abiviewersdk.databinding.UscoFragmentNoteArchiveBinding
import com.pelmefen.abiviewersdk.userContent.OnUserContentNoteDataSetChangeListener
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.AbsNoteArchiveGridAdapter
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.NoteArchiveGridAdapter
import com.pelmefen.abiviewersdk.userContent.interfaces.INote
import com.pelmefen.abiviewersdk.userContent.interfaces.OnUserContentDataSetChangeListener
import com.pelmefen.abiviewersdk.utils.widget.recyclerView.RecyclerViewSimpleItemClickListener
import timber.log.Timber

class NoteArchiveFragment : AbsNoteArchiveFragment(), NoteArchiveGridAdapter.OnViewHolderClickListener, OnTestCatalogActivationListener {
    /**
     * Created in onCreateGridViewAdapter. While it is null, updates are skipped and the empty
     * label stays hidden.
     */
    private var mAdapter: NoteArchiveGridAdapter? = null
    private var mOnUserContentNoteDataSetChangeListener: OnUserContentNoteDataSetChangeListener? = null
    private var mDataProvider: DataProvider? = null

    /**
     * Implemented by the host activity. A null noteItemList is treated as an empty list.
     */
    interface DataProvider {
        val noteItemList: List<NoteArchiveGridAdapter.IItem>?
        fun onNoteContentItemClicked(note: INote?)
        fun onNoteThumbItemClicked(note: INote?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttachInternal(context)
    }

    private fun onAttachInternal(context: Context) {
        // Fails at once, with a message naming DataProvider, if the host does not implement it.
        mDataProvider = try {
            context as DataProvider
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement ${DataProvider::class.java.name}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        mOnUserContentNoteDataSetChangeListener = object : OnUserContentNoteDataSetChangeListener {

            override fun onNotesChange() {
                updateDataSet(getNoteItemList())
            }
        }
        // Held in a field so the same instance can be removed in onDestroy. Any note change
        // reloads the whole list.
        UserContentDataManager.getInstance().addOnDataSetChangeListener(mOnUserContentNoteDataSetChangeListener!!)
        CatalogDataManager.getInstance().addOnTestCatalogActivationListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Note clicks are handled by the adapter's view holder listener, so item touches are not consumed here
        binding.uscoArchiveNotesRecyclerView.addOnItemTouchListener(object : RecyclerViewSimpleItemClickListener() {

            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int): Boolean {
                return false
            }
        })

        noContentCheck()
    }

    override fun onDestroy() {
        if (mOnUserContentNoteDataSetChangeListener != null) {
            UserContentDataManager.getInstance().removeOnDataSetChangeListener(mOnUserContentNoteDataSetChangeListener!!)
        }
        CatalogDataManager.getInstance().removeOnTestCatalogActivationListener(this)
        super.onDestroy()
    }

    override fun onCreateGridViewAdapter(): AbsNoteArchiveGridAdapter {
        // requireContext throws if the fragment is not attached, so this must run after onAttach.
        // The fragment registers itself to receive the per-part click callbacks.
        mAdapter = NoteArchiveGridAdapter(requireContext(), getNoteItemList())
        mAdapter!!.setOnViewHolderClickListener(this)
        return mAdapter!!
    }

    /**
     * Forwards only an Item whose wrapped data is an INote. Any other item is logged and dropped.
     */
    override fun onNoteContentClick(recyclerView: RecyclerView?, item: NoteArchiveGridAdapter.IItem?) {
        Timber.d("onNoteContentClick: %s", item?.content)
        if (item is NoteArchiveGridAdapter.Item<*>) {
            item.wrappedData.also { wrappedData ->
                if (wrappedData is INote) {
                    mDataProvider?.onNoteContentItemClicked(wrappedData)
                }
            }
        }
    }

    /**
     * Same filtering as content clicks, but reports to onNoteThumbItemClicked.
     */
    override fun onNoteThumbClick(recyclerView: RecyclerView?, item: NoteArchiveGridAdapter.IItem?) {
        Timber.d("onNoteThumbClick: %s", item?.content)
        if (item is NoteArchiveGridAdapter.Item<*>) {
            item.wrappedData.also { wrappedData ->
                if (wrappedData is INote) {
                    mDataProvider?.onNoteThumbItemClicked(wrappedData)
                }
            }
        }
    }

    /**
     * The go-to-page label acts as a thumbnail tap, so it also reaches onNoteThumbItemClicked.
     */
    override fun onNoteGotoPageLabelClick(recyclerView: RecyclerView?, item: NoteArchiveGridAdapter.IItem?) {
        Timber.d("onNoteGotoPageLabelClick: %s", item?.content)

        onNoteThumbClick(recyclerView, item)
    }

    /**
     * The go-to-note label acts as a content tap, so it also reaches onNoteContentItemClicked.
     */
    override fun onNoteGotoNoteLabelClick(recyclerView: RecyclerView?, item: NoteArchiveGridAdapter.IItem?) {
        Timber.d("onNoteGotoNoteLabelClick: %s", item?.content)

        onNoteContentClick(recyclerView, item)
    }

    /**
     * Replaces the adapter's whole data set, then re-evaluates the empty label.
     */
    private fun updateDataSet(dataSet: List<NoteArchiveGridAdapter.IItem>) {
        mAdapter?.updateDataSet(dataSet)
        noContentCheck()
    }

    private fun noContentCheck() {
        // Relies on the adapter's item count, and with no adapter null == 0 is false, so the label
        // is hidden. For example, three notes give a count of 3 and hide the label, while none
        // give 0 and show it.
        if (mAdapter?.itemCount == 0) {
            binding.uscoArchiveNotesNoNotesLabel.visibility = View.VISIBLE
        } else {
            binding.uscoArchiveNotesNoNotesLabel.visibility = View.GONE
        }
    }

    private fun getNoteItemList(): List<NoteArchiveGridAdapter.IItem> {
        // A missing provider and a null list both become an empty list.
        return mDataProvider?.noteItemList ?: emptyList()
    }

    /**
     * Enabling and disabling the test catalog both reload the notes in the same way.
     */
    override fun onEnabled() {
        updateDataSet(getNoteItemList())
    }

    override fun onDisabled() {
        updateDataSet(getNoteItemList())
    }

    companion object {
        fun newInstance(): NoteArchiveFragment {
            return NoteArchiveFragment()
        }
    }
}
