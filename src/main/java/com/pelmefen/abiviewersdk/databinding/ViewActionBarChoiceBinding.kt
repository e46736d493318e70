/*
 * Binds the action bar choice layout: its LinearLayout root, exposed again as mainContainer, with
 * a nested LinearLayout and a TextView found by id.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/view_action_bar_choice.xml.
 */
class ViewActionBarChoiceBinding private constructor(
    private val rootView: LinearLayout,
    val mainContainer: LinearLayout,
    val labelContainer: LinearLayout,
    val actionbarTitle: TextView
) : ViewBinding {

    /**
     * Same object as mainContainer.
     */
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ViewActionBarChoiceBinding = inflate(inflater, null, false)

        /**
         * Inflated detached; addView attaches the root only when attachToParent is true and a
         * parent exists.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ViewActionBarChoiceBinding {
            val root = inflater.inflate(R.layout.view_action_bar_choice, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * labelContainer and actionbarTitle are both searched from the root, so the title is found
         * even if it sits inside labelContainer.
         */
        @JvmStatic
        fun bind(rootView: View): ViewActionBarChoiceBinding = ViewActionBarChoiceBinding(
            rootView as LinearLayout,
            rootView,
            rootView.findViewById(R.id.label_container),
            rootView.findViewById(R.id.actionbar_title)
        )
    }
}
