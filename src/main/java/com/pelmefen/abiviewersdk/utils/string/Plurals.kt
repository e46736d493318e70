package com.pelmefen.abiviewersdk.utils.string

/**
 * Quantity categories of StringUtils.getQuantityString.
 */
enum class Plurals {
    ZERO,
    ONE,
    TWO,
    FEW,
    MANY,
    OTHER
}
