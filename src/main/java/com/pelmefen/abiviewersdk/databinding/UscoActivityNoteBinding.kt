/*
 * Binds the note layout: a LinearLayout root holding the note EditText and its delete and save
 * buttons, looked up by id under that root.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/usco_activity_note.xml, written in the shape the view binding generator gives.
 */
class UscoActivityNoteBinding private constructor(
    private val rootView: LinearLayout,
    val uscoNoteText: EditText,
    val uscoNoteDelete: Button,
    val uscoNoteSave: Button
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Without a parent, the inflater has no ViewGroup to build layout params from, so the root
         * element's layout_ attributes are not applied.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): UscoActivityNoteBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UscoActivityNoteBinding {
            val root = inflater.inflate(R.layout.usco_activity_note, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast throws ClassCastException if the given view is not a LinearLayout, and
         * findViewById searches rootView and all its descendants.
         */
        @JvmStatic
        fun bind(rootView: View): UscoActivityNoteBinding = UscoActivityNoteBinding(
                rootView as LinearLayout,
                rootView.findViewById(R.id.usco_note_text),
                rootView.findViewById(R.id.usco_note_delete),
                rootView.findViewById(R.id.usco_note_save)
        )
    }
}
