/*
 * Binds the story toolbar layout, whose root is itself the Toolbar, so root and toolbar refer to
 * one object.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/usco_view_story_toolbar.xml, written in the shape the view binding generator gives.
 */
class UscoViewStoryToolbarBinding private constructor(
    private val rootView: Toolbar,
    val toolbar: Toolbar
) : ViewBinding {

    /**
     * Returns the same Toolbar instance as the toolbar field.
     */
    override fun getRoot(): Toolbar = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): UscoViewStoryToolbarBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UscoViewStoryToolbarBinding {
            val root = inflater.inflate(R.layout.usco_view_story_toolbar, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * VdkActivityStoryBinding calls this on the view it finds under R.id.toolbar, so that view
         * must be a Toolbar or the cast throws.
         */
        @JvmStatic
        fun bind(rootView: View): UscoViewStoryToolbarBinding = UscoViewStoryToolbarBinding(
                rootView as Toolbar,
                rootView
        )
    }
}
