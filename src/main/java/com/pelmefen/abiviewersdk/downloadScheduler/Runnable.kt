package com.pelmefen.abiviewersdk.downloadScheduler

import java.util.concurrent.Callable

/**
 * A job with a result: call() runs before(), run() and then after(result) (see Task).
 */
interface Runnable<TResult> : Callable<TResult> {
    fun before()
    fun run(): TResult
    fun after(runResult: TResult)
}
