/*
 * Supplies one app's fixed values to the VPApplication base by overriding its properties:
 * publication ids, a support mail, settings and subscription links, a purchase switch, and one
 * configuration object for each SDK component. The push, catalog, issue download and entitlements
 * configurations share one targetFlavor value, which is also the single magazineIds entry. The
 * catalog and issue download configurations use the same base URL.
 */
package com.pelmefen.iltirreno

import com.pelmefen.abiviewersdk.VPApplication
import com.pelmefen.abiviewersdk.catalog.config.CatalogDataManagerConfig
import com.pelmefen.abiviewersdk.entitlements.config.EntitlementsManagerConfig
import com.pelmefen.abiviewersdk.issue.datamanager.config.IssueDataManagerConfig
import com.pelmefen.abiviewersdk.issue.download.config.IssueDownloadManagerConfig
import com.pelmefen.abiviewersdk.sdk.fcm.config.FCMConfig

class Application : VPApplication() {

    // Constants

    override val newspaperInsertIds = listOf(
            "ILTIRRENO-SB"
    )

    override val magazineIds = listOf("ILTIRRENO")

    override val bugNotificationMail = "support@newspaper.example"

    override val settingsFAQActionUrl =
        "https://www.newspaper.example/utility/contact"

    override val settingsPrivacyActionUrl = "https://www.iubenda.com/privacy-policy/26569333"

    override val settingsTermsActionUrl = "https://www.iubenda.com/termini-e-condizioni/26569333"

    override val subscriptionExternalLink =
        "https://paywall.crm.example/newspaper"

    override val tutorialLink =
        "https://www.newspaper.example/utility/contact"

    override val inAppPurchaseAvailable = false

    // Configurations

    override val fcmManagerConfig =
        FCMConfig(
            baseUrl = "https://cdn.viewer.example/pn/",
            targetFlavor = "ILTIRRENO"
        )

    override val catalogDataManagerConfig =
        CatalogDataManagerConfig(
            targetFlavor = "ILTIRRENO",
            baseUrl = "https://cdn.viewer.example/vp3ws/v3",
        )

    override val issueDownloadManagerConfig =
        IssueDownloadManagerConfig(
            baseUrl = "https://cdn.viewer.example/vp3ws/v3",
            demoIssuePublic = false,
            targetFlavor = "ILTIRRENO"
        )

    /**
     * The last argument is positional. Kotlin accepts it after named arguments only because each
     * named argument sits in its declared position, so it binds to the fourth parameter.
     */
    override val entitlementsManagerConfig =
        EntitlementsManagerConfig(
            baseUrl = "https://api.crm.example/api/",
            targetFlavor = "ILTIRRENO",
            productCode = "main",
            "cloudfrontSignedParameters"
        )

    override val issueDataManagerConfig =
        IssueDataManagerConfig(
            enterprise = true
        )
}
