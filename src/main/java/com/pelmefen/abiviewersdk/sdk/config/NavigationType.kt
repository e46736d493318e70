package com.pelmefen.abiviewersdk.sdk.config

/**
 * How an entry shows its destination: pushed in the current screen's container, or as a screen
 * of its own.
 */
enum class NavigationType {
    NAVIGATION_TYPE_PUSH,
    NAVIGATION_TYPE_MODAL
}
