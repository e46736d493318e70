package com.pelmefen.abiviewersdk.login.enums

/**
 * Possible outcomes of a logout.
 */
enum class LogoutResult {
    OK,
    OK_INCONSISTENT_CLAIM_STATUSES
}
