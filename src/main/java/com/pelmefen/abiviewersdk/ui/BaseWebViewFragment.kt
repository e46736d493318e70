/*
 * Uses a bare WebView as its view. Once that view exists, it pulls the URL and title from the host
 * activity through DataProvider. Nothing is shown when the host does not implement DataProvider or
 * returns null.
 */
package com.pelmefen.abiviewersdk.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Shows the page its activity, a [DataProvider], gives: the URL in a WebView, the title in the
 * action bar.
 */
open class BaseWebViewFragment : Fragment() {

    class Data(val url: String?, val title: String?)

    interface DataProvider {
        fun getData(fragment: BaseWebViewFragment): Data?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).apply { webViewClient = WebViewClient() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The data is requested each time the view is created, so a recreated view loads the page
        // again.
        val data = (activity as? DataProvider)?.getData(this) ?: return
        data.title?.let { (activity as? AppCompatActivity)?.supportActionBar?.title = it }
        data.url?.let { (view as WebView).loadUrl(it) }
    }

    companion object {
        fun newInstance() = BaseWebViewFragment()
    }
}
