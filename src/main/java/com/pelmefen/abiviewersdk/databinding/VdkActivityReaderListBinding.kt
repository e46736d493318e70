/*
 * Binds the reader list layout: a LinearLayout root containing an EditText and a RecyclerView,
 * each found by id.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/** View binding of res/layout/vdk_activity_reader_list.xml, shared by the mosaic, index and search screens. */
class VdkActivityReaderListBinding private constructor(
    private val rootView: LinearLayout,
    val readerQuery: EditText,
    val readerList: RecyclerView
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Convenience overload for a root that the caller attaches itself.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VdkActivityReaderListBinding = inflate(inflater, null, false)

        /**
         * Passing parent while leaving attaching to addView keeps the return value on the inflated
         * LinearLayout, which the cast in bind relies on.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VdkActivityReaderListBinding {
            val root = inflater.inflate(R.layout.vdk_activity_reader_list, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Both children are searched under the root, and their type arguments come from the
         * constructor's EditText and RecyclerView parameters.
         */
        @JvmStatic
        fun bind(rootView: View): VdkActivityReaderListBinding = VdkActivityReaderListBinding(
            rootView as LinearLayout, rootView.findViewById(R.id.reader_query), rootView.findViewById(R.id.reader_list)
        )
    }
}
