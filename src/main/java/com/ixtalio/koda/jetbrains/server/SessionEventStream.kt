package com.ixtalio.koda.jetbrains.server

import com.ixtalio.koda.jetbrains.model.JsonRpcNotification
import java.io.Writer

/**
 * Streams SSE events for a session to [Writer].
 */
internal suspend fun Writer.writeSessionEvents(server: KodaIdeServer, session: Session, sessionId: String) {
    // Let the client know we're initialized right away.
    write(": initialized\n\n")
    flush()
    // The context update is sent once per session, even if the stream reconnects.
    if (!session.initialized) {
        server.sendNotification(JsonRpcNotification(method = "ide/contextUpdate", params = server.openFilesManager.getState()), sessionId)
        session.initialized = true
    }
    // The loop only ends when the channel is closed, so this call lasts as long as the session's
    // stream stays open.
    for (evt in session.outbound) {
        write("id: ${evt.id}\n")
        write("event: message\n")
        write("data: ${evt.payload}\n\n")
        flush()
    }
}
