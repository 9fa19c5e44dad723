/*
 * Jackson snapshot of open files, leaving out the list when it is null.
 */
package com.ixtalio.koda.jetbrains.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class WorkspaceState(
    val openFiles: List<IdeFile>? = null
)
