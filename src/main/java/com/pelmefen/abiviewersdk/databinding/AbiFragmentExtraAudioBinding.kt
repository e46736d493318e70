/*
 * Gives typed access to the audio extra layout, whose root must be a FrameLayout, and to its
 * controller placeholder. Both inflate overloads end in bind, which finds the child by id.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/abi_fragment_extra_audio.xml, written in the shape the view binding generator gives.
 */
class AbiFragmentExtraAudioBinding private constructor(
    private val rootView: FrameLayout,
    val exoControllerPlaceholder: View
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AbiFragmentExtraAudioBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AbiFragmentExtraAudioBinding {
            // The layout is inflated without attaching, so the parent only supplies layout params.
            // It is then added by addView when asked, and a null parent silently skips the attach.
            val root = inflater.inflate(R.layout.abi_fragment_extra_audio, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Casting the root throws ClassCastException when the layout's top view is not a
         * FrameLayout.
         */
        @JvmStatic
        fun bind(rootView: View): AbiFragmentExtraAudioBinding = AbiFragmentExtraAudioBinding(
                rootView as FrameLayout,
                rootView.findViewById(R.id.exo_controller_placeholder)
        )
    }
}
