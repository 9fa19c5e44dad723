package com.ixtalio.koda.jetbrains.server

/**
 * Header lookups use this exact spelling, so all three routes share it.
 */
private const val MCP_SESSION_ID_HEADER = "mcp-session-id"
private const val IDE_SERVER_PORT_ENV = "KODA_CLI_IDE_SERVER_PORT"
private const val IDE_WORKSPACE_PATH_ENV = "KODA_CLI_IDE_WORKSPACE_PATH"
private const val LATEST_PROTOCOL_VERSION = "2025-06-18"
