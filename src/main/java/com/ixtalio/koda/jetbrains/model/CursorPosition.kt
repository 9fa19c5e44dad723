/*
 * Jackson-serialized cursor location, given as a line and a character.
 */
package com.ixtalio.koda.jetbrains.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class CursorPosition(
    val line: Int,
    val character: Int,
)
