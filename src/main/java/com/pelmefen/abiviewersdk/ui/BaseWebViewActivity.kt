/*
 * Hosts a BaseWebViewFragment full-screen and answers its getData request from the launching
 * intent's extras, so the intent decides the page and the title.
 */
package com.pelmefen.abiviewersdk.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the page named by the extras "webview_url" and "webview_title".
 */
open class BaseWebViewActivity : AppCompatActivity(), BaseWebViewFragment.DataProvider {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the restored fragment is kept, and it reads the same intent extras
        // again.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, BaseWebViewFragment.newInstance())
                .commit()
        }
    }

    /**
     * A missing extra gives null, and the fragment skips any null field.
     */
    override fun getData(fragment: BaseWebViewFragment) =
        BaseWebViewFragment.Data(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE))

    companion object {
        private const val EXTRA_TITLE = "webview_title"
        private const val EXTRA_URL = "webview_url"
    }
}
