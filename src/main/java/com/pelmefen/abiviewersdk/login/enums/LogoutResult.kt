package com.pelmefen.abiviewersdk.login.enums

/**
 * Possible outcomes of a logout.
 */
enum class LogoutResult(var value: Int, var message: String) {
    OK(0, "Success"),
    OK_INCONSISTENT_CLAIM_STATUSES(0, "Success with inconsistent claim statuses")
}
