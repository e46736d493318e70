package com.pelmefen.abiviewersdk.core

/**
 * Result of an asynchronous fetch; data is the outcome in both cases.
 */
interface OnFetchDataListener<T> {
    fun onFetchSuccess(data: T)
    fun onFetchError(data: T, error: Throwable?)
}
