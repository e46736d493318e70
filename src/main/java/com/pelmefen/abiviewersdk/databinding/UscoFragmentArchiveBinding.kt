/*
 * Binds the archive fragment layout, giving its LinearLayout root plus the TabLayout and
 * ViewPager2 found by id beneath it.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/usco_fragment_archive.xml, written in the shape the view binding generator gives.
 */
class UscoFragmentArchiveBinding private constructor(
    private val rootView: LinearLayout,
    val uscoArchiveTabs: TabLayout,
    val uscoArchiveViewPager: ViewPager2
) : ViewBinding {

    /**
     * Overrides ViewBinding.getRoot with the narrower LinearLayout type, so callers get the root
     * without casting.
     */
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): UscoFragmentArchiveBinding = inflate(inflater, null, false)

        /**
         * Inflates detached and attaches by hand, so the binding wraps the inflated root rather
         * than the parent either way.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UscoFragmentArchiveBinding {
            val root = inflater.inflate(R.layout.usco_fragment_archive, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Both children are looked up once here, and the val fields keep those references for the
         * binding's lifetime.
         */
        @JvmStatic
        fun bind(rootView: View): UscoFragmentArchiveBinding = UscoFragmentArchiveBinding(
                rootView as LinearLayout,
                rootView.findViewById(R.id.usco_archive_tabs),
                rootView.findViewById(R.id.usco_archive_view_pager)
        )
    }
}
