/*
 * Shows the host's bookmarks in a grid and forwards bookmark taps back to the host. The host
 * activity must implement OnBookmarkFragmentDataProvider, which is checked on attach, supplies the
 * item list and receives clicks. Listeners are registered with the user-content and catalog
 * singletons in onCreate and removed in onDestroy. Each of their callbacks triggers a full reload:
 * the list is fetched again from the host, pushed into the adapter and the empty label is updated.
 */
package com.pelmefen.abiviewersdk.userContent.bookmark.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.listeners.OnTestCatalogActivationListener
import com.pelmefen.abiviewersdk.databinding.UscoFragmentBookmarkArchiveBinding
import com.pelmefen.abiviewersdk.userContent.OnUserContentBookmarkDataSetChangeListener
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.AbsBookmarkArchiveGridAdapter
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.BookmarkArchiveGridAdapter
import com.pelmefen.abiviewersdk.userContent.interfaces.IBookmark
import com.pelmefen.abiviewersdk.userContent.interfaces.OnUserContentDataSetChangeListener
import com.pelmefen.abiviewersdk.utils.widget.recyclerView.RecyclerViewSimpleItemClickListener

class BookmarkArchiveFragment : AbsBookmarkArchiveFragment(), OnTestCatalogActivationListener {
    /**
     * Set only in onCreateGridViewAdapter. While it is null, updates are skipped and the empty
     * label stays hidden.
     */
    private var mAdapter: BookmarkArchiveGridAdapter? = null
    /**
     * Held so the same instance can be unregistered in onDestroy.
     */
    private var mOnUserContentBookmarkDataSetChangeListener: OnUserContentBookmarkDataSetChangeListener? = null
    private var mOnBookmarkFragmentDataProvider: OnBookmarkFragmentDataProvider? = null

    interface OnBookmarkFragmentDataProvider {
        val bookmarkItemList: List<BookmarkArchiveGridAdapter.IItem>?
        fun onBookmarkItemClicked(bookmark: IBookmark?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttachInternal(context)
    }

    private fun onAttachInternal(context: Context) {
        // A host that lacks the provider fails here with a message naming the interface, instead
        // of later with a null provider.
        mOnBookmarkFragmentDataProvider = try {
            context as OnBookmarkFragmentDataProvider
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement ${OnBookmarkFragmentDataProvider::class.java.name}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        mOnUserContentBookmarkDataSetChangeListener = object : OnUserContentBookmarkDataSetChangeListener {

            override fun onBookmarksChange() {
                updateDataSet(getBookmarkItemList())
            }
        }
        // Paired with the removal in onDestroy. Any bookmark change reloads the whole list.
        UserContentDataManager.getInstance().addOnDataSetChangeListener(mOnUserContentBookmarkDataSetChangeListener!!)
        CatalogDataManager.getInstance().addOnTestCatalogActivationListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.uscoArchiveBookmarkRecyclerView.addOnItemTouchListener(object : RecyclerViewSimpleItemClickListener() {

            // Resolves the tapped position to its adapter item and forwards it only if it is an
            // Item wrapping an IBookmark. Other items are ignored, yet the touch is still consumed
            // by returning true.
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int): Boolean {
                (adapter as BookmarkArchiveGridAdapter).getItemInPosition(position).let { item ->
                    if (item is BookmarkArchiveGridAdapter.Item<*>) {
                        item.wrappedData.also { wrappedData ->
                            if (wrappedData is IBookmark) {
                                mOnBookmarkFragmentDataProvider?.onBookmarkItemClicked(wrappedData)
                            }
                        }
                    }
                }
                return true
            }
        })

        // Sets the empty label for the list the adapter was built with.
        noContentCheck()
    }

    override fun onDestroy() {
        if (mOnUserContentBookmarkDataSetChangeListener != null) {
            UserContentDataManager.getInstance().removeOnDataSetChangeListener(mOnUserContentBookmarkDataSetChangeListener!!)
        }
        CatalogDataManager.getInstance().removeOnTestCatalogActivationListener(this)
        super.onDestroy()
    }

    override fun onCreateGridViewAdapter(): AbsBookmarkArchiveGridAdapter {
        mAdapter = BookmarkArchiveGridAdapter(getBookmarkItemList())
        return mAdapter!!
    }

    /**
     * Replaces the whole data set rather than patching it, then re-evaluates the empty label.
     */
    private fun updateDataSet(dataSet: List<BookmarkArchiveGridAdapter.IItem>) {
        mAdapter?.updateDataSet(dataSet)
        noContentCheck()
    }

    private fun noContentCheck() {
        // True only when an adapter exists and its data set is empty. With no adapter, null ==
        // true is false and the label is hidden.
        if (mAdapter?.getDataSet()?.isEmpty() == true) {
            binding.uscoArchiveBookmarkNoBookmarkLabel.visibility = View.VISIBLE
        } else {
            binding.uscoArchiveBookmarkNoBookmarkLabel.visibility = View.GONE
        }
    }

    private fun getBookmarkItemList(): List<BookmarkArchiveGridAdapter.IItem> {
        // A missing provider and a null list from it both yield an empty list, so the adapter
        // never receives null.
        return mOnBookmarkFragmentDataProvider?.bookmarkItemList ?: emptyList()
    }

    /**
     * Catalog activation and deactivation both reload the list from the host in the same way.
     */
    override fun onEnabled() {
        updateDataSet(getBookmarkItemList())
    }

    override fun onDisabled() {
        updateDataSet(getBookmarkItemList())
    }

    companion object {
        fun newInstance(): BookmarkArchiveFragment {
            return BookmarkArchiveFragment()
        }
    }
}
