/*
 * Forwards each message to an IntelliJ Logger of the given name and also prints it to standard
 * output; throwables reach only the IDE log.
 */
package com.ixtalio.koda.jetbrains.util

import com.intellij.openapi.diagnostic.Logger

class KodaLogger(name: String) {
    private val logger = Logger.getInstance(name)

    fun info(message: String) { logger.info(message); println(message) }
    fun warn(message: String, throwable: Throwable? = null) { logger.warn(message, throwable); println(message) }
    fun error(message: String, throwable: Throwable? = null) { logger.error(message, throwable); println(message) }
}
