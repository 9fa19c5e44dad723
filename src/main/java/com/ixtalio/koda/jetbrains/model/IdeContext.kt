/*
 * Context wrapper with optional workspace state, left out of the JSON when null.
 */
package com.ixtalio.koda.jetbrains.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class IdeContext(
    val workspaceState: WorkspaceState? = null,
)
