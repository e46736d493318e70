package com.pelmefen.abiviewersdk.utils.livedata

/**
 * LiveData content that is consumed once: after the first getContentIfNotHandled it returns null.
 */
open class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
