/*
 * Provides app-level helpers that turn a file into a content URI through the app's FileProvider
 * and that send a support email carrying device and app diagnostics as an attached text file.
 * actionContactUs checks connectivity and asks LoginManager for user info asynchronously. It
 * builds the report inside that callback and hands it to onSendContactUsEmail, which writes it to
 * the external cache and passes its path to SettingsUtility.sendMail. Because everything after the
 * connectivity check runs inside the callback, the email goes out only once LoginManager invokes
 * it.
 */
package com.pelmefen.abiviewersdk.sdk

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.settings.utility.SettingsUtility
import com.pelmefen.abiviewersdk.utils.application.ApplicationUtils
import com.pelmefen.abiviewersdk.utils.device.DeviceUtils
import com.pelmefen.abiviewersdk.utils.device.StorageUtils
import com.pelmefen.abiviewersdk.utils.file.FileUtils
import com.pelmefen.abiviewersdk.utils.network.NetworkUtils
import com.pelmefen.abiviewersdk.utils.string.StringUtils

import android.os.Build

import java.io.File
import java.util.Locale

object Utils {

    private const val MSG_TEXT_CATALOG_ENABLED = "Test catalog ENABLED!"
    private const val MSG_TEXT_CATALOG_ERROR = "Test catalog ERROR!"
    /**
     * Appended to the package name to form the FileProvider authority, e.g. package a.b gives
     * a.b.fileprovider. The manifest's provider must declare that same authority, or FileProvider
     * throws.
     */
    private const val FILE_PROVIDER_SUFFIX = ".fileprovider"

    /**
     * Uses the application context's package name, so the authority is the same whichever
     * component calls it.
     */
    fun getUriForFile(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(context, context.applicationContext.packageName + FILE_PROVIDER_SUFFIX, file)
    }

    fun actionContactUs(context: Context, mail: String) {
        // With no connection the method returns silently, sending no email and showing no message.
        if (NetworkUtils.checkConnection(context)) {
            LoginManager.getInstance().getUserInfo { userInfo ->
                var userName = userInfo?.user?.name ?: ""
                if (!StringUtils.isValidString(userName, 1)) {
                    userName = "/"
                }

                // The subject is the app name followed by " - PLAYSTORE", e.g. "Reader -
                // PLAYSTORE".
                val emailAttachmentSubject: String? = "${context.resources.getString(R.string.app_name)} - PLAYSTORE"

                val emailAttachmentText: String
                val currentLocale: Locale
                val sep = ": "
                // Each line break is followed by the indentation of the debug text layout
                val endl = "\n                "
                // Configuration.locales exists only from API 24 (N), so older releases fall back
                // to the deprecated single locale field; on newer ones only the first locale in
                // the list is reported.
                currentLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context.resources.configuration.locales[0]
                } else {
                    context.resources.configuration.locale
                }
                // Each entry is a localized label, ": " and a value, while the four storage
                // entries use ":\t" and end in "\tbytes". The device name line has no label, and a
                // trailing endl follows the last entry.
                emailAttachmentText = context.resources.getString(R.string.vpm_settings_contact_us_debug_info_app_name) + sep + context.getString(R.string.app_name) + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_app_user_id) + sep + userName + endl +
                        DeviceUtils.deviceName + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_device_model) + sep + DeviceUtils.deviceModel + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_device_id) + sep + DeviceUtils.getAndroidDeviceId(context) + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_os_type) + sep + "Android" + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_os_version) + sep + DeviceUtils.osVersion + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_app_version_name) + sep + ApplicationUtils.getAppVersionName(context) + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_app_version_code) + sep + ApplicationUtils.getAppVersionCode(context) + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_current_locale) + sep + currentLocale + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_internal_disk_total_space) + ":\t" + StorageUtils.getInternalTotalSpace() + "\tbytes" + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_internal_disk_free_space) + ":\t" + StorageUtils.getInternalFreeSpace() + "\tbytes" + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_external_disk_total_space) + ":\t" + StorageUtils.getExternalTotalSpace() + "\tbytes" + endl +
                        context.resources.getString(R.string.vpm_settings_contact_us_debug_info_external_disk_free_space) + ":\t" + StorageUtils.getExternalFreeSpace() + "\tbytes" + endl

                // The body is empty, so all diagnostics travel in the attachment; mail is the
                // recipient address.
                onSendContactUsEmail(context, emailAttachmentSubject, mail, "", emailAttachmentText)
            }
        }
    }

    private fun onSendContactUsEmail(context: Context, subject: String?, to: String, body: String?, attachmentText: String?) {
        // The report is written to debug.txt in the external cache directory before sendMail runs,
        // so the file exists when its absolute path is handed over.
        val mailAttachment = File(context.externalCacheDir, "debug.txt")
        FileUtils.writeStringToFile(attachmentText, mailAttachment, true)
        val mailAttachmentPath: String? = mailAttachment.absolutePath
        // sendMail receives the app name, recipient, subject, body and attachment path in that
        // order.
        SettingsUtility.sendMail(context, context.resources.getString(R.string.app_name), to, subject, body, mailAttachmentPath)
    }

}
