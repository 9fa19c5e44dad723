/*
 * Payload naming the file of an accepted diff and its content.
 */
package com.ixtalio.koda.jetbrains.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class DiffAcceptedParams(
    val filePath: String,
    val content: String,
)
