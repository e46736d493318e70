/*
 * Turns the flavour's abstract values into manager setup. onCreate plants a debug Timber tree only
 * when none is planted, then initialises each manager in a fixed order with its matching config or
 * constant. The mail and link constants are gathered into one keyed map for
 * UIConfigurationManager, and subscriptionExternalLink also goes to PurchasesManager.
 * loginManagerConfig is the only config with a default.
 */
package com.pelmefen.abiviewersdk

import android.app.Application
import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.catalog.config.CatalogDataManagerConfig
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.entitlements.EntitlementsManager
import com.pelmefen.abiviewersdk.entitlements.config.EntitlementsManagerConfig
import com.pelmefen.abiviewersdk.entitlements.ws.EntitlementsWSClientManager
import com.pelmefen.abiviewersdk.issue.datamanager.config.IssueDataManagerConfig
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManager
import com.pelmefen.abiviewersdk.issue.download.config.IssueDownloadManagerConfig
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.login.config.LoginManagerConfig
import com.pelmefen.abiviewersdk.sdk.config.UIConfigurationManager
import com.pelmefen.abiviewersdk.sdk.fcm.config.FCMConfig
import com.pelmefen.abiviewersdk.sdk.fcm.config.FCMConfigManager
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import timber.log.Timber

/**
 * Base application of the SDK: a flavour supplies its constants and configurations, and onCreate
 * initialises every manager from them before the first activity starts.
 */
abstract class VPApplication : Application() {

    /**
     * Passed to UIConfigurationManager as its id list.
     */
    abstract val newspaperInsertIds: List<String>
    /**
     * Handed to MagazineDataManager.init.
     */
    abstract val magazineIds: List<String>
    /**
     * This and the five links below become values of UIConfigurationManager's map, under the keys
     * contact_us, tour, faq, privacy, terms and subscription.
     */
    abstract val bugNotificationMail: String
    abstract val settingsFAQActionUrl: String
    abstract val settingsPrivacyActionUrl: String
    abstract val settingsTermsActionUrl: String
    abstract val subscriptionExternalLink: String
    abstract val tutorialLink: String
    /**
     * Passed to PurchasesManager.init.
     */
    abstract val inAppPurchaseAvailable: Boolean

    /**
     * Each config below is read once in onCreate and handed to the manager it configures.
     */
    abstract val fcmManagerConfig: FCMConfig
    abstract val catalogDataManagerConfig: CatalogDataManagerConfig
    abstract val issueDownloadManagerConfig: IssueDownloadManagerConfig
    abstract val entitlementsManagerConfig: EntitlementsManagerConfig
    abstract val issueDataManagerConfig: IssueDataManagerConfig

    /**
     * The "source" the login claims name; the flavour's id unless a flavour overrides it.
     */
    open val loginManagerConfig: LoginManagerConfig
        get() = LoginManagerConfig(catalogDataManagerConfig.targetFlavor)

    override fun onCreate() {
        super.onCreate()
        // A subclass may plant its own tree before calling super.onCreate; the check avoids a
        // second tree and duplicated log lines.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())

        // Each init here runs once per process, in this order; reordering changes which managers
        // are already set up when a later init runs.
        FileManager.init(this)
        CatalogDataManager.init(this, catalogDataManagerConfig)
        MagazineDataManager.init(magazineIds)
        UIConfigurationManager.init(
            this, newspaperInsertIds, mapOf(
                "contact_us" to bugNotificationMail,
                "tour" to tutorialLink,
                "faq" to settingsFAQActionUrl,
                "privacy" to settingsPrivacyActionUrl,
                "terms" to settingsTermsActionUrl,
                "subscription" to subscriptionExternalLink
            )
        )
        IssueDataManager.init(this, issueDataManagerConfig)
        IssueDownloadManager.init(this, issueDownloadManagerConfig)
        UserContentDataManager.init(this)
        EntitlementsManager.init(this, entitlementsManagerConfig)
        EntitlementsWSClientManager.init(this)
        // The default config reads catalogDataManagerConfig.targetFlavor, which was already passed
        // to CatalogDataManager above.
        LoginManager.init(this, loginManagerConfig)
        // The same link that the subscription key carries in the UI map.
        PurchasesManager.init(this, inAppPurchaseAvailable, subscriptionExternalLink)
        FCMConfigManager.init(fcmManagerConfig)
    }
}
