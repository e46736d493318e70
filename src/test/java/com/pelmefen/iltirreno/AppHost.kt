package com.pelmefen.iltirreno

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManagerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/**
 * The host's part of a run under Robolectric, shared by the launcher and the tests: the stand-in server runs,
 * the user grants the notification permission, and the system creates the bound services the app binds.
 */
object AppHost {

    fun start(app: Application) {
        StubServer.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val component = ComponentName(app, IssueDownloadManagerService::class.java)
        val service = Robolectric.buildService(IssueDownloadManagerService::class.java, Intent().setComponent(component)).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent().setComponent(component)))
    }
}
