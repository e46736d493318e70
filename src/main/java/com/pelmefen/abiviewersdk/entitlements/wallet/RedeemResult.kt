package com.pelmefen.abiviewersdk.entitlements.wallet

/**
 * Result codes of a redeem; the values match those of LoginResult.
 */
enum class RedeemResult(val value: Int) {
    OK(0),
    INVALID_RECEIPT(101),
    WRONG_LOGIN(102),
    INTERNAL_SERVER_ERROR(103),
    MAX_DEVICES_REACHED(104),
    SESSION_TOKEN_INVALID(105),
    INVALID_ENV(106),
    SUSPENDED_USER(107),
    USERNAME_ALREADY_USED(108),
    NOT_AUTHORIZED(109),
    UNKNOWN(-1);

    companion object {
        fun fromIntValue(value: Int): RedeemResult = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
