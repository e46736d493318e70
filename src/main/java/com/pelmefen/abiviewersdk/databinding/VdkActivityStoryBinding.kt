/*
 * Binds the story activity layout: a LinearLayout root, a nested UscoViewStoryToolbarBinding for
 * the view under R.id.toolbar, and a FrameLayout under container_story_adview.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/vdk_activity_story.xml, written in the shape the view binding generator gives.
 */
class VdkActivityStoryBinding private constructor(
    private val rootView: LinearLayout,
    val toolbar: UscoViewStoryToolbarBinding,
    val containerStoryAdview: FrameLayout
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkActivityStoryBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkActivityStoryBinding {
            // Inflated detached so the LinearLayout cast in bind gets the layout root, not the
            // parent.
            val root = inflater.inflate(R.layout.vdk_activity_story, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * In the nested binding, toolbar.root and toolbar.toolbar are the same Toolbar. That
         * binding is built before the container lookup, so a non-Toolbar at R.id.toolbar throws
         * first.
         */
        @JvmStatic
        fun bind(rootView: View): VdkActivityStoryBinding = VdkActivityStoryBinding(
                rootView as LinearLayout,
                UscoViewStoryToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.container_story_adview)
        )
    }
}
