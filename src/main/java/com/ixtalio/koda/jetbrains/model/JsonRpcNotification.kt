/*
 * Generic JSON-RPC notification envelope, with jsonrpc defaulting to "2.0" and params typed by T.
 */
package com.ixtalio.koda.jetbrains.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class JsonRpcNotification<T>(
    val jsonrpc: String = "2.0",
    val method: String,
    val params: T,
)
