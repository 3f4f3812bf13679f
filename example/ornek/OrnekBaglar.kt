// Example of the uniffi.livekit_net bindings: it does the native host's part. It hands in an
// HttpClient and a WsClient of its own (the library's caller supplies them), calls the callbacks
// as the native library would, with lowered arguments, and prints the lifted completions.
// Run (README): mvn -q test-compile exec:java -Dexec.mainClass=ornek.OrnekBaglarKt -Dexec.classpathScope=test -Djna.library.path=target/native
package ornek

import kotlinx.coroutines.channels.Channel
import net.WsConnection
import uniffi.livekit_net.*
import java.util.concurrent.CompletableFuture

/**
 * Stands in for the native side's completion callback. Whichever form is called first completes
 * sonuc: the RustBuffer form with its result, the void form with null. bekle blocks the calling
 * thread until then. callbackData is ignored, and a second completion is dropped because
 * CompletableFuture.complete succeeds only once.
 */
class Tamamlanan : UniffiForeignFutureCompleteRustBuffer, UniffiForeignFutureCompleteVoid {
  val sonuc = CompletableFuture<Pair<RustBuffer.ByValue?, UniffiRustCallStatus.ByValue>>()
  override fun callback(callbackData: Long, result: RustBuffer.ByValue, callStatus: UniffiRustCallStatus.ByValue) { sonuc.complete(result to callStatus) }
  override fun callback(callbackData: Long, callStatus: UniffiRustCallStatus.ByValue) { sonuc.complete(null to callStatus) }
  fun bekle() = sonuc.get()
}

// Echoes what it is sent; recv answers null once closed.
class YankiBaglantisi : WsConnection {
  /**
   * Holds at most 16 unreceived frames, so send suspends on the seventeenth. After close, frames
   * already queued are still received before recv starts answering null.
   */
  private val kuyruk = Channel<WsFrame>(16)
  override suspend fun send(frame: WsFrame) = kuyruk.send(frame)
  override suspend fun recv(): WsFrame? = kuyruk.receiveCatching().getOrNull()
  override suspend fun closeConnection() { kuyruk.close() }
}

fun main() {
  val http = object : HttpClient {
    override suspend fun request(method: String, url: String, headers: List<HttpHeader>, body: ByteArray) =
      HttpResponse(200, listOf(HttpHeader("content-type", "text/plain")), "$method $url (${headers.size} headers, ${body.size} bytes)".toByteArray())
  }
  val ws = object : WsClient {
    override suspend fun connect(url: String, headers: List<HttpHeader>, value: Long): WsConnection = YankiBaglantisi()
  }
  // Each handle map counts from 1 on its own, so both handles here are 1 and stay apart only
  // because they sit in different maps.
  val httpTutamak = FfiConverterTypeHttpClient.handleMap.insert(http)
  val wsTutamak = FfiConverterTypeWsClient.handleMap.insert(ws)

  val t1 = Tamamlanan()
  `uniffiCallbackInterfaceHttpClient$request`.callback(httpTutamak, FfiConverterString.lower("GET"),
    FfiConverterString.lower("https://ornek.example/oda"), FfiConverterSequenceTypeHttpHeader.lower(listOf(HttpHeader("accept", "*/*"))),
    FfiConverterByteArray.lower(ByteArray(0)), t1, 1, UniffiForeignFutureDroppedCallbackStruct())
  // lift reads the response and frees the buffer it was given.
  val yanit = FfiConverterTypeHttpResponse.lift(t1.bekle().first!!)
  println("request -> ${yanit.status} ${yanit.headers} ${String(yanit.body)}")

  val t2 = Tamamlanan()
  `uniffiCallbackInterfaceWsClient$connect`.callback(wsTutamak, FfiConverterString.lower("wss://ornek.example/rtc"),
    FfiConverterSequenceTypeHttpHeader.lower(emptyList()), 7, t2, 2, UniffiForeignFutureDroppedCallbackStruct())
  val buf = t2.bekle().first!!
  // The completion carries the new connection as an eight-byte big-endian handle, the layout
  // WsConnectionConverter writes, so the first long is read straight out of the buffer.
  val baglantiTutamak = buf.asByteBuffer()!!.getLong(0)
  println("connect -> ${RustBufferDecoder(buf).javaClass.simpleName} under handle $baglantiTutamak")

  val t3 = Tamamlanan()
  `uniffiCallbackInterfaceWsConnection$send`.callback(baglantiTutamak,
    FfiConverterTypeWsFrame.lower(WsFrame(false, "merhaba".toByteArray())), t3, 3, UniffiForeignFutureDroppedCallbackStruct())
  println("send -> status ${t3.bekle().second.code}")
  val t4 = Tamamlanan()
  `uniffiCallbackInterfaceWsConnection$recv`.callback(baglantiTutamak, t4, 4, UniffiForeignFutureDroppedCallbackStruct())
  // The channel echoes the frame sent just before, so this prints merhaba; the optional converter
  // would give null if the flag byte were 0.
  println("recv -> " + FfiConverterOptionalTypeWsFrame.lift(t4.bekle().first!!)?.let { String(it.data) })
  val t5 = Tamamlanan()
  `uniffiCallbackInterfaceWsConnection$closeConnection`.callback(baglantiTutamak, t5, 5, UniffiForeignFutureDroppedCallbackStruct())
  println("closeConnection -> status ${t5.bekle().second.code}")

  // Each handle goes to its type's free callback, as the native side does once it is done with it.
  `uniffiCallbackInterfaceHttpClient$uniffiFree`.callback(httpTutamak)
  `uniffiCallbackInterfaceWsClient$uniffiFree`.callback(wsTutamak)
  `uniffiCallbackInterfaceWsConnection$uniffiFree`.callback(baglantiTutamak)
}
