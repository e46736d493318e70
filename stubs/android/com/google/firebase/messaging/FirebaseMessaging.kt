// STAND-IN: replaces Firebase Cloud Messaging's FirebaseMessaging (the Firebase libraries are not part of this build).
// It gives this device the fixed push token TOKEN, as a completed task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {

    val token: Task<String> get() = Tasks.forResult(TOKEN)

    companion object {
        const val TOKEN = "stand-in-push-token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
