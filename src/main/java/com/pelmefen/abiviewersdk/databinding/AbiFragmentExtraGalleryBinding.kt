/*
 * Gives typed access to the gallery extra layout: a FrameLayout root holding one ViewPager2. The
 * one-argument inflate passes a null parent and no attaching, and each inflate path ends in bind.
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
 * View binding of res/layout/abi_fragment_extra_gallery.xml, written in the shape the view binding generator gives.
 */
class AbiFragmentExtraGalleryBinding private constructor(
    private val rootView: FrameLayout,
    val abiExtraGalleryPager: ViewPager2
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AbiFragmentExtraGalleryBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AbiFragmentExtraGalleryBinding {
            // The parent is passed only for layout params, with attaching done separately by
            // addView; a null parent leaves the view detached even when attachToParent is true.
            val root = inflater.inflate(R.layout.abi_fragment_extra_gallery, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * bind can also wrap a view inflated elsewhere, as long as its root is a FrameLayout and
         * it holds the pager id.
         */
        @JvmStatic
        fun bind(rootView: View): AbiFragmentExtraGalleryBinding = AbiFragmentExtraGalleryBinding(
                rootView as FrameLayout,
                rootView.findViewById(R.id.abi_extra_gallery_pager)
        )
    }
}
