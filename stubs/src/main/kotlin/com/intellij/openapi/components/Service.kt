// Stands in for the IntelliJ Platform: the mark of a service class.
package com.intellij.openapi.components

annotation class Service(vararg val value: Level) {
    enum class Level { APP }
}
