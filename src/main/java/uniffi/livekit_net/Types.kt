package uniffi.livekit_net

import net.WsConnection

// What the library's caller hands in: the native side makes its HTTP requests and WebSocket
// connections through these.
interface HttpClient {
  suspend fun request(method: String, url: String, headers: List<HttpHeader>, body: ByteArray): HttpResponse
}

interface WsClient {
  suspend fun connect(url: String, headers: List<HttpHeader>, value: Long): WsConnection
}

data class HttpHeader(val name: String, val value: String)

class HttpResponse(val status: Int, val headers: List<HttpHeader>, val body: ByteArray)

/** One WebSocket message: text (UTF-8 in data) or binary. */
class WsFrame(val binary: Boolean, val data: ByteArray)
