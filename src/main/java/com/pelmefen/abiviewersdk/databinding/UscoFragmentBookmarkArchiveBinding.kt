/*
 * Binds the bookmark archive layout: a FrameLayout root with a RecyclerView and a TextView, each
 * fetched by id from under the root.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/usco_fragment_bookmark_archive.xml, written in the shape the view binding generator gives.
 */
class UscoFragmentBookmarkArchiveBinding private constructor(
    private val rootView: FrameLayout,
    val uscoArchiveBookmarkRecyclerView: RecyclerView,
    val uscoArchiveBookmarkNoBookmarkLabel: TextView
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        /**
         * Shorthand for inflating with no parent and no attaching, so the caller must add
         * getRoot() to a view hierarchy itself, for example through setContentView.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): UscoFragmentBookmarkArchiveBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UscoFragmentBookmarkArchiveBinding {
            val root = inflater.inflate(R.layout.usco_fragment_bookmark_archive, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Works on a view inflated elsewhere too, such as one a fragment already holds, as long as
         * it is a FrameLayout containing both ids.
         */
        @JvmStatic
        fun bind(rootView: View): UscoFragmentBookmarkArchiveBinding = UscoFragmentBookmarkArchiveBinding(
                rootView as FrameLayout,
                rootView.findViewById(R.id.usco_archive_bookmark_recycler_view),
                rootView.findViewById(R.id.usco_archive_bookmark_no_bookmark_label)
        )
    }
}
