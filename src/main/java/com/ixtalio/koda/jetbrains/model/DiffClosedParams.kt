/*
 * Payload for a closed diff, where content is optional and dropped when null.
 */
package com.ixtalio.koda.jetbrains.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class DiffClosedParams(
    val filePath: String,
    val content: String? = null,
)
