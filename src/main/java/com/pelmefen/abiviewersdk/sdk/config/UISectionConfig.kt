package com.pelmefen.abiviewersdk.sdk.config

/**
 * A group of drawer or settings entries.
 */
class UISectionConfig(val items: List<UIConfigItem>?)
