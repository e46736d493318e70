/*
 * Binds the story fragment layout, exposing its FrameLayout root and the ViewPager2 with id
 * usco_story_pager.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/usco_fragment_story.xml, written in the shape the view binding generator gives.
 */
class UscoFragmentStoryBinding private constructor(
    private val rootView: FrameLayout,
    val uscoStoryPager: ViewPager2
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        /**
         * JvmStatic makes these companion functions callable from Java as static methods of the
         * binding class.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): UscoFragmentStoryBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UscoFragmentStoryBinding {
            // Attach is passed as false so the call returns the inflated root. With true it would
            // return parent, and the FrameLayout cast in bind would act on the wrong view.
            val root = inflater.inflate(R.layout.usco_fragment_story, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): UscoFragmentStoryBinding = UscoFragmentStoryBinding(
                rootView as FrameLayout,
                rootView.findViewById(R.id.usco_story_pager)
        )
    }
}
