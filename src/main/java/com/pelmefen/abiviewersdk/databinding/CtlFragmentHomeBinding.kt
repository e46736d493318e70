/*
 * Gives typed access to the home screen layout, whose root must be a LinearLayout. It exposes the
 * magazine tabs, the ViewPager2 that pages between magazines and the container for an ad view. The
 * inflate overloads create the view, and bind finds the three children by id.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/ctl_fragment_home.xml.
 */
class CtlFragmentHomeBinding private constructor(
    private val rootView: LinearLayout,
    val ctlNewsstandMagazineTabs: TabLayout,
    val ctlNewsstandMagazineViewPager: ViewPager2,
    val ctlNewsstandContainerAdview: FrameLayout
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): CtlFragmentHomeBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CtlFragmentHomeBinding {
            // The view is inflated with attachToRoot false, so the parent provides only layout
            // params; addView then attaches it when requested and a parent is present.
            val root = inflater.inflate(R.layout.ctl_fragment_home, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The order of the lookups follows the constructor's parameters, so the tabs, pager and ad
         * container must be passed in that order.
         */
        @JvmStatic
        fun bind(rootView: View): CtlFragmentHomeBinding = CtlFragmentHomeBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.ctl_newsstand_magazine_tabs),
            rootView.findViewById(R.id.ctl_newsstand_magazine_view_pager),
            rootView.findViewById(R.id.ctl_newsstand_container_adview)
        )
    }
}
