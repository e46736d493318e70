package com.pelmefen.abiviewersdk.issue.datamanager.config

/**
 * cipherEnabled: the issue's page files are ciphered and read through the ciphered renderer.
 */
class IssueDataManagerConfig(
    var enterprise: Boolean,
    var cipherEnabled: Boolean = false
)
