/*
 * Calls getService for KodaCliService when the application starts, so the service is created at
 * startup rather than on first lookup.
 */
package com.ixtalio.koda.jetbrains

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.ApplicationManager
import com.ixtalio.koda.jetbrains.services.KodaCliService

class KodaCliApplicationListener : AppLifecycleListener {
    override fun appStarted() {
        ApplicationManager.getApplication().getService(KodaCliService::class.java)
    }
}
