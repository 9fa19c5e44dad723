// Stands in for the IntelliJ Platform: text helpers.
package com.intellij.openapi.util.text

object StringUtil {
    fun convertLineSeparators(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')
}
