// Stands in for the IntelliJ Platform: the listener of the application's start.
package com.intellij.ide

interface AppLifecycleListener {
    fun appStarted() {}
}
