/*
 * Gives typed access to the alert layout for the device limit: a FrameLayout root with the message
 * TextView. The inflate overloads build the view and bind looks up the child.
 */
package com.pelmefen.abiviewersdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R

/**
 * View binding of res/layout/alert_max_devices.xml, written in the shape the view binding generator gives.
 */
class AlertMaxDevicesBinding private constructor(
    private val rootView: FrameLayout,
    val alertMsg: TextView
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AlertMaxDevicesBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AlertMaxDevicesBinding {
            // The parent only shapes the layout params here; addView attaches the view afterwards,
            // and only when a parent exists.
            val root = inflater.inflate(R.layout.alert_max_devices, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * A root of another type makes the cast throw ClassCastException, so the layout's top view
         * must stay a FrameLayout.
         */
        @JvmStatic
        fun bind(rootView: View): AlertMaxDevicesBinding = AlertMaxDevicesBinding(
                rootView as FrameLayout,
                rootView.findViewById(R.id.alert_msg)
        )
    }
}
