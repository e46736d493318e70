package com.pelmefen.abiviewersdk.sdk.config

/**
 * The action a drawer or settings entry runs when chosen.
 */
enum class ActionType {
    TYPE_LOGIN,
    TYPE_SIGN_UP,
    TYPE_SUBSCRIPTIONS,
    TYPE_RESTORE_PURCHASES,
    TYPE_CONTACT_US,
    TYPE_RATE_APP,
    TYPE_TEST_CATALOG,
    TYPE_RESET_APP_DATA,
    TYPE_TOUR
}
