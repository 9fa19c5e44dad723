// Stands in for the IntelliJ Platform: stored settings, here kept in memory.
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

object PropertiesComponent {
    private val values = ConcurrentHashMap<String, Boolean>()

    fun getInstance(): PropertiesComponent = this

    fun getBoolean(name: String, defaultValue: Boolean): Boolean = values[name] ?: defaultValue

    fun setValue(name: String, value: Boolean) {
        values[name] = value
    }
}
