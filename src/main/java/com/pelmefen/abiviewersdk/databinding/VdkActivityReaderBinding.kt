/*
 * Binds the reader activity layout, a FrameLayout root with the Reader view found under the id
 * reader.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewer.reader.Reader
import com.pelmefen.abiviewersdk.R

/** View binding of res/layout/vdk_activity_reader.xml. */
class VdkActivityReaderBinding private constructor(private val rootView: FrameLayout, val reader: Reader) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkActivityReaderBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkActivityReaderBinding {
            // Attach is always false for the inflater itself, so root is the FrameLayout from the
            // layout, not parent, and bind sees the expected type.
            val root = inflater.inflate(R.layout.vdk_activity_reader, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * findViewById infers its type argument from the Reader parameter, so no explicit cast is
         * written for it.
         */
        @JvmStatic
        fun bind(rootView: View): VdkActivityReaderBinding =
            VdkActivityReaderBinding(rootView as FrameLayout, rootView.findViewById(R.id.reader))
    }
}
