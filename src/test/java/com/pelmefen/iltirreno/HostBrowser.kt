package com.pelmefen.iltirreno

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.net.HttpURLConnection
import java.net.URL

/**
 * The host's web browser (AppHost registers it for http and https links): it opens the page the app asks for,
 * follows the page's redirects and hands a redirect to another scheme (the app's sign-in callback) to the system.
 */
class HostBrowser : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var url = URL(intent.dataString)
        while (true) {
            val connection = (url.openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
            val location = connection.getHeaderField("Location").also { connection.disconnect() } ?: break
            if (!location.startsWith("http")) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE))
                break
            }
            url = URL(url, location)
        }
        finish()
    }
}
