// Stands in for the IntelliJ Platform: file path helpers.
package com.intellij.openapi.util.io

object FileUtil {
    fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}
