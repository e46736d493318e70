package com.pelmefen.abiviewersdk.utils.network

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import androidx.appcompat.app.AlertDialog
import com.pelmefen.abiviewersdk.R

object NetworkUtils {

    /**
     * @return true when the device has a connected network.
     *
     * Without a connection, and when context is an Activity and a listener is given, an alert tells
     * the user: its OK button calls listener, and a second button, shown only with
     * negativeClickListener, calls that one.
     */
    @Suppress("DEPRECATION")
    fun checkConnection(
        context: Context?,
        listener: DialogInterface.OnClickListener? = null,
        negativeClickListener: DialogInterface.OnClickListener? = null
    ): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val connected = connectivityManager?.activeNetworkInfo?.isConnected == true
        if (!connected && (listener != null || negativeClickListener != null) && context is Activity && !context.isFinishing) {
            val builder = AlertDialog.Builder(context)
                .setMessage(R.string.foundation_no_connection_message)
                .setCancelable(false)
                .setPositiveButton(R.string.vpui_ok, listener)
            negativeClickListener?.let { builder.setNegativeButton(R.string.foundation_no_connection_continue, it) }
            builder.show()
        }
        return connected
    }
}
