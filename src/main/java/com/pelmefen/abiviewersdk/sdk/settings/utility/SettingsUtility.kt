/*
 * Wraps a mail message, optionally with a file attachment, in a system chooser and starts it from
 * any kind of Context.
 */
package com.pelmefen.abiviewersdk.sdk.settings.utility

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pelmefen.abiviewersdk.sdk.Utils
import java.io.File

object SettingsUtility {

    /**
     * Opens the mail chooser with a message to [to]; the file at [attachmentPath], if any, goes
     * along through the app's FileProvider.
     */
    fun sendMail(context: Context, chooserTitle: String, to: String, subject: String?, body: String?, attachmentPath: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            // The message/rfc822 type limits the chooser to apps that handle mail messages.
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            attachmentPath?.let {
                putExtra(Intent.EXTRA_STREAM, Utils.getUriForFile(context, File(it)))
                // The file is passed as a content URI, and this flag lets the chosen mail app read
                // it.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        val chooser = Intent.createChooser(intent, chooserTitle)
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. An
        // activity context keeps the chooser in its own task.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
