/*
 * Routes each navigation request in the SDK to the static launch helper of the matching screen
 * activity, passing the caller's context and ids straight through. Callers reach the shared
 * instance through getInstance, which lazily builds a plain ActivityLauncher. The open methods let
 * a subclass redirect catalog, purchase, reader, story, settings and login navigation, but only
 * when callers hold that subclass instance. The ForResult variants take an Activity and a
 * caller-registered ActivityResultLauncher, and the launched screen's result goes to that launcher
 * rather than back through this class.
 */
package com.pelmefen.abiviewersdk.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.catalog.activity.CatalogActivity
import com.pelmefen.abiviewersdk.sdk.catalog.activity.CatalogIssueSummaryActivity
import com.pelmefen.abiviewersdk.sdk.catalog.activity.PurchaseLimboActivity
import com.pelmefen.abiviewersdk.sdk.magazineChooser.ChoiceMagazineActivity
import com.pelmefen.abiviewersdk.sdk.reader.activity.ExtraPlayerActivity
import com.pelmefen.abiviewersdk.sdk.reader.activity.NoteActivity
import com.pelmefen.abiviewersdk.sdk.reader.activity.ReaderActivity
import com.pelmefen.abiviewersdk.sdk.reader.activity.ReaderArchiveActivity
import com.pelmefen.abiviewersdk.sdk.reader.activity.ReaderIndexActivity
import com.pelmefen.abiviewersdk.sdk.reader.activity.ReaderMosaicActivity
import com.pelmefen.abiviewersdk.sdk.reader.activity.ReaderSearchActivity
import com.pelmefen.abiviewersdk.sdk.settings.activity.SettingsActivity
import com.pelmefen.abiviewersdk.sdk.settings.activity.SubscriptionsActivity
import com.pelmefen.abiviewersdk.sdk.story.activity.StoryActivity

/**
 * Holds no state, so any number of instances behave the same apart from overridden methods.
 */
open class ActivityLauncher {

    open fun launchCatalogActivity(context: Context) {
        CatalogActivity.launchActivity(context)
    }

    fun launchChooserActivity(context: Context) {
        ChoiceMagazineActivity.launchActivity(context)
    }

    fun launchCatalogIssueSummaryActivity(context: Context, issueId: String?) {
        CatalogIssueSummaryActivity.launchActivity(context, issueId)
    }

    open fun launchCatalogIssuePurchaseLimboActivity(context: Context, issueId: String?, isAuth: Boolean) {
        PurchaseLimboActivity.launchActivity(context, issueId, isAuth)
    }

    open fun launchReaderActivity(context: Context, issueId: String?, issueLabel:String?) {
        ReaderActivity.launchActivity(context, issueId, issueLabel)
    }

    /**
     * Overload that also forwards startingPageId; the three-argument form calls ReaderActivity's
     * helper without it.
     */
    open fun launchReaderActivity(context: Context, issueId: String?, issueLabel: String?, startingPageId: String?) {
        ReaderActivity.launchActivity(context, issueId, issueLabel, startingPageId)
    }

    fun launchReaderMosaicActivity(context: Context, issueId: String?) {
        ReaderMosaicActivity.launchActivity(context, issueId)
    }

    /**
     * currentPages goes to the mosaic screen along with the issue id, and the outcome reaches
     * goToPageResultHandler. That handler must already be registered by the calling activity, as
     * activity result launchers require.
     */
    fun launchReaderMosaicActivityForResult(activity: Activity, issueId: String?, currentPages: List<IPage>, goToPageResultHandler: ActivityResultLauncher<Intent>) {
        ReaderMosaicActivity.launchActivityForResult(activity, issueId, currentPages, goToPageResultHandler)
    }

    /**
     * mode is forwarded as-is, and its meaning is defined by ReaderIndexActivity.
     */
    fun launchReaderIndexActivityForResult(activityFrom: Activity, issueId: String?, currentPages: List<IPage>, mode: Boolean, goToPageResultHandler: ActivityResultLauncher<Intent>) {
        ReaderIndexActivity.launchActivityForResult(activityFrom, issueId, currentPages, mode, goToPageResultHandler)
    }

    fun launchStoryActivity(context: Context, issueId: String?) {
        StoryActivity.launchActivity(context, issueId)
    }

    open fun launchStoryActivity(context: Context, issueId: String?, storyId: String?) {
        StoryActivity.launchActivity(context, issueId, storyId)
    }

    fun launchSearchActivity(context: Context, issueId: String?) {
        ReaderSearchActivity.launchActivity(context, issueId)
    }

    /**
     * oldQuery is passed along with the issue id, and any result arrives through
     * searchResultHandler, not as a return value.
     */
    fun launchSearchActivityForResult(fromActivity: Activity, oldQuery: String?, issueId: String?, searchResultHandler: ActivityResultLauncher<Intent>) {
        ReaderSearchActivity.launchActivityForResult(fromActivity, oldQuery, issueId, searchResultHandler)
    }

    fun launchReaderArchiveActivity(context: Context, issueId: String?) {
        ReaderArchiveActivity.launchActivity(context, issueId)
    }

    fun launchReaderArchiveActivityForResult(activity: Activity, issueId: String?, goToPageResultHandler: ActivityResultLauncher<Intent>) {
        ReaderArchiveActivity.launchActivityForResult(activity, issueId, goToPageResultHandler)
    }

    fun launchSubscriptionsActivity(context: Context, magazineEditionId: String?) {
        SubscriptionsActivity.launchActivity(context, magazineEditionId)
    }

    fun launchNoteActivity(context: Context, issueId: String?, pageId: String?, noteId: String?) {
        NoteActivity.launchActivity(context, issueId, pageId, noteId)
    }

    fun launchExtraActivity(context: Context, issueId: String?, extraContentId: String?) {
        ExtraPlayerActivity.launchActivity(context, issueId, extraContentId)
    }

    open fun launchSettingsActivity(context: Context) {
        SettingsActivity.launchActivity(context)
    }

    /**
     * Takes an Activity rather than a Context because LoginManager.startLogin is called with it;
     * no activity is started from this class here.
     */
    open fun launchLoginActivity(context: Activity) {
        LoginManager.getInstance().startLogin(context)
    }

    /**
     * Being final, this no-op cannot be given behaviour by a subclass.
     */
    fun launchSplashActivity() {
        // Intentionally does nothing.
    }

    companion object {
        /**
         * by lazy uses synchronized initialization by default, so exactly one instance is built on
         * the first getInstance call, even when threads race.
         */
        private val sInstance: ActivityLauncher by lazy {
            ActivityLauncher()
        }

        /**
         * Always returns the base class, so overrides of the open methods apply only to subclass
         * instances created and used elsewhere.
         */
        fun getInstance(): ActivityLauncher = sInstance
    }
}
