/*
 * Binds the note archive layout, handing back the FrameLayout root with a RecyclerView and a
 * TextView found by id under it.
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
 * View binding of res/layout/usco_fragment_note_archive.xml, written in the shape the view binding generator gives.
 */
class UscoFragmentNoteArchiveBinding private constructor(
    private val rootView: FrameLayout,
    val uscoArchiveNotesRecyclerView: RecyclerView,
    val uscoArchiveNotesNoNotesLabel: TextView
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): UscoFragmentNoteArchiveBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UscoFragmentNoteArchiveBinding {
            // Passing parent to the inflater lets the root's layout_ attributes be resolved
            // against that parent's layout params, even though the inflater itself never attaches
            // it.
            val root = inflater.inflate(R.layout.usco_fragment_note_archive, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Lookups follow the constructor parameter order, and the cast comes first, so a wrong
         * root type fails before any child is searched.
         */
        @JvmStatic
        fun bind(rootView: View): UscoFragmentNoteArchiveBinding = UscoFragmentNoteArchiveBinding(
                rootView as FrameLayout,
                rootView.findViewById(R.id.usco_archive_notes_recycler_view),
                rootView.findViewById(R.id.usco_archive_notes_no_notes_label)
        )
    }
}
