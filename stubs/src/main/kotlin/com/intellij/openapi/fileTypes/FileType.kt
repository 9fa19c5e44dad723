// Stands in for the IntelliJ Platform: file types, told by the file name's extension.
package com.intellij.openapi.fileTypes

open class FileType(val name: String)

object FileTypes {
    val UNKNOWN = FileType("UNKNOWN")
}

class PlainTextFileType private constructor() : FileType("PLAIN_TEXT") {
    companion object {
        val INSTANCE = PlainTextFileType()
    }
}

object FileTypeManager {
    private val known = setOf("kt", "java", "json", "xml", "md", "py", "js", "ts", "html", "css", "yaml")

    fun getInstance(): FileTypeManager = this

    fun getFileTypeByFileName(name: String): FileType {
        val extension = name.substringAfterLast('.', "").lowercase()
        // For a known extension each call builds a new FileType, whereas the platform returns one
        // shared instance per type.
        return when (extension) {
            "txt" -> PlainTextFileType.INSTANCE
            in known -> FileType(extension.uppercase())
            else -> FileTypes.UNKNOWN
        }
    }
}
