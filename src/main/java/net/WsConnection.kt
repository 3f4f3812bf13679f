package net

import uniffi.livekit_net.WsFrame

/** An open WebSocket that the library's caller hands to the native side through WsClient.connect. */
interface WsConnection {
  suspend fun send(frame: WsFrame)

  /** The next frame, or null once the connection is closed. */
  suspend fun recv(): WsFrame?

  suspend fun closeConnection()
}
