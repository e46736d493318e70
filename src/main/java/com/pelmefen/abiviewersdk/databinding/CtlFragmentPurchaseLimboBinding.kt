/*
 * Gives typed access to the purchase limbo layout, whose root must be a FrameLayout. It exposes a
 * PanningView, an included zoomable container, top and bottom gradient views, a labels container,
 * the issue state and subscription buttons with a separator, and a ProgressBar. The inflate
 * overloads create the view and bind collects every child by id, binding the included container
 * through its own binding class.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.ui.view.PanningView

/**
 * View binding of res/layout/ctl_fragment_purchase_limbo.xml, written in the shape the view binding generator gives.
 */
class CtlFragmentPurchaseLimboBinding private constructor(
    private val rootView: FrameLayout,
    val panningView: PanningView,
    val containerZoomableView: CtlViewZoomableBinding,
    val topGradientView: View,
    val bottomGradientView: View,
    val containerLabels: LinearLayout,
    val issueStateBtn: Button,
    val separator: View,
    val issueSubscriptionBtn: Button,
    val progress: ProgressBar
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): CtlFragmentPurchaseLimboBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CtlFragmentPurchaseLimboBinding {
            // Inflation never attaches by itself, so the parent only shapes layout params;
            // attachToParent with a non-null parent leads to a separate addView.
            val root = inflater.inflate(R.layout.ctl_fragment_purchase_limbo, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * container_zoomable_view is passed straight to CtlViewZoomableBinding.bind, so that
         * included layout must meet that binding's own rules, while the root cast needs a
         * FrameLayout.
         */
        @JvmStatic
        fun bind(rootView: View): CtlFragmentPurchaseLimboBinding = CtlFragmentPurchaseLimboBinding(
                rootView as FrameLayout,
                rootView.findViewById(R.id.panning_view),
                CtlViewZoomableBinding.bind(rootView.findViewById(R.id.container_zoomable_view)),
                rootView.findViewById(R.id.top_gradient_view),
                rootView.findViewById(R.id.bottom_gradient_view),
                rootView.findViewById(R.id.container_labels),
                rootView.findViewById(R.id.issue_state_btn),
                rootView.findViewById(R.id.separator),
                rootView.findViewById(R.id.issue_subscription_btn),
                rootView.findViewById(R.id.progress)
        )
    }
}
