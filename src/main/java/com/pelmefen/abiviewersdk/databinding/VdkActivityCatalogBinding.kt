/*
 * Binds the catalog activity layout: a DrawerLayout root that is also exposed as
 * catalogDrawerLayout, with an AppBarLayout, a Drawer and a nested toolbar binding found under it.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.AppBarLayout
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.utils.widget.drawer.Drawer

/**
 * View binding of res/layout/vdk_activity_catalog.xml.
 */
class VdkActivityCatalogBinding private constructor(
    private val rootView: DrawerLayout,
    val catalogDrawerLayout: DrawerLayout,
    val appBarLayout: AppBarLayout,
    val toolbar: VdkViewToolbarBinding,
    val catalogDrawer: Drawer
) : ViewBinding {

    override fun getRoot(): DrawerLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkActivityCatalogBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkActivityCatalogBinding {
            // Inflated detached so bind receives the DrawerLayout itself rather than the parent.
            val root = inflater.inflate(R.layout.vdk_activity_catalog, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The toolbar is wrapped by VdkViewToolbarBinding.bind, which casts the view under
         * R.id.toolbar to Toolbar, so that id must name a Toolbar in this layout and not just any
         * view.
         */
        @JvmStatic
        fun bind(rootView: View): VdkActivityCatalogBinding = VdkActivityCatalogBinding(
            rootView as DrawerLayout,
            rootView,
            rootView.findViewById(R.id.app_bar_layout),
            VdkViewToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
            rootView.findViewById(R.id.catalog_drawer)
        )
    }
}
