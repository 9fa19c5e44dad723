/*
 * Describes a file by its path and timestamp. Its active flag, cursor and selected text are
 * optional and are left out of the JSON when null.
 */
package com.ixtalio.koda.jetbrains.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class IdeFile(
    val path: String,
    val timestamp: Long,
    val isActive: Boolean? = null,
    val cursor: CursorPosition? = null,
    val selectedText: String? = null,
)
