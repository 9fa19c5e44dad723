// Stands in for the IntelliJ Platform: the IDE log, here java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
    fun info(message: String) = logger.info(message)

    fun warn(message: String, t: Throwable?) = logger.log(Level.WARNING, message, t)

    fun error(message: String, t: Throwable?) = logger.log(Level.SEVERE, message, t)

    companion object {
        fun getInstance(category: String) = Logger(java.util.logging.Logger.getLogger(category))
    }
}
