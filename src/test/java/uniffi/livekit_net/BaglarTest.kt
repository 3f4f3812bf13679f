/*
 * Calls the UniFFI callback entry points for HttpClient, WsClient and WsConnection directly. An
 * object is first inserted into its converter's handle map, and arguments are lowered into
 * buffers. The result or error then returns through a Tamamlanan, whose bekle yields the returned
 * buffer and the call status. The codes checked are 0 for success, 1 for a BridgeException and 2
 * for any other exception. Further tests cover cancelling through the dropped-callback struct,
 * cloning and freeing handles, and completing a future with a buffer.
 */
package uniffi.livekit_net

import bridge.BridgeException
import com.sun.jna.Pointer
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import net.WsConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ornek.Tamamlanan
import ornek.YankiBaglantisi

class BaglarTest {
  var gelen: Any? = null

  /**
   * Returns the handle of a new HttpClient whose request records its arguments in gelen and
   * answers with cevap.
   */
  fun http(cevap: suspend () -> HttpResponse) = FfiConverterTypeHttpClient.handleMap.insert(object : HttpClient {
    override suspend fun request(method: String, url: String, headers: List<HttpHeader>, body: ByteArray): HttpResponse {
      gelen = listOf(method, url, headers, String(body)); return cevap()
    }
  })

  /**
   * Sends a fixed POST to the client under tutamak, with a non-ASCII URL, one header and the body
   * "govde". The entry point fills birakilan with the handle and free callback used to drop the
   * call.
   */
  fun iste(tutamak: Long, birakilan: UniffiForeignFutureDroppedCallbackStruct = UniffiForeignFutureDroppedCallbackStruct()) = Tamamlanan().also {
    `uniffiCallbackInterfaceHttpClient$request`.callback(tutamak, FfiConverterString.lower("POST"), FfiConverterString.lower("https://a.example/ü"),
      FfiConverterSequenceTypeHttpHeader.lower(listOf(HttpHeader("x", "1"))), FfiConverterByteArray.lower("govde".toByteArray()), it, 9, birakilan)
  }

  @Test fun istekArgumanlariKaldirirYanitiIndirir() {
    val (buf, durum) = iste(http { HttpResponse(201, listOf(HttpHeader("k", "v")), byteArrayOf(1, 2)) }).bekle()
    assertEquals(listOf("POST", "https://a.example/ü", listOf(HttpHeader("x", "1")), "govde"), gelen)
    assertEquals(0.toByte(), durum.code)
    val y = FfiConverterTypeHttpResponse.lift(buf!!)
    assertEquals(201, y.status)
    assertEquals(listOf(HttpHeader("k", "v")), y.headers)
    assertArrayEquals(byteArrayOf(1, 2), y.body)
  }

  /**
   * A BridgeException comes back as code 1 with a buffer that lifts to the same message. Any other
   * exception is code 2, with its toString() as a string buffer.
   */
  @Test fun hatalarDurumaUlasir() {
    val (_, bridge) = iste(http { throw BridgeException("yok") }).bekle()
    assertEquals(1.toByte(), bridge.code)
    assertEquals("yok", BridgeExceptionErrorHandler.lift(bridge.error_buf).message)
    val (_, baska) = iste(http { throw IllegalStateException("bozuk") }).bekle()
    assertEquals(2.toByte(), baska.code)
    assertEquals("java.lang.IllegalStateException: bozuk", FfiConverterString.lift(baska.error_buf))
  }

  @Test fun birakilanIsIptalEdilirTamamlanmaz() {
    val birakilan = UniffiForeignFutureDroppedCallbackStruct()
    val t = iste(http { awaitCancellation() }, birakilan)
    // The handle written into birakilan finds the running job in FutureHandleMap. Calling free on
    // it must cancel the job, and the completion must never be called.
    val is_ = FutureHandleMap.get(birakilan.handle)
    birakilan.free!!.callback(birakilan.handle)
    runBlocking { is_.join() }
    assertTrue(is_.isCancelled)
    assertFalse(t.sonuc.isDone)
  }

  @Test fun baglanGonderAlKapat() {
    var deger = 0L
    val wsTutamak = FfiConverterTypeWsClient.handleMap.insert(object : WsClient {
      override suspend fun connect(url: String, headers: List<HttpHeader>, value: Long): WsConnection { deger = value; return YankiBaglantisi() }
    })
    val t = Tamamlanan()
    `uniffiCallbackInterfaceWsClient$connect`.callback(wsTutamak, FfiConverterString.lower("wss://a.example"),
      FfiConverterSequenceTypeHttpHeader.lower(emptyList()), 77, t, 1, UniffiForeignFutureDroppedCallbackStruct())
    val buf = t.bekle().first!!
    // For a returned object, the buffer holds the new WsConnection handle as a long at offset 0,
    // and 77 arrives as the value argument.
    val tutamak = buf.asByteBuffer()!!.getLong(0)
    assertEquals(77, deger)
    assertTrue(RustBufferDecoder(buf) === FfiConverterTypeWsConnection.handleMap.get(tutamak))

    val gonder = Tamamlanan()
    `uniffiCallbackInterfaceWsConnection$send`.callback(tutamak, FfiConverterTypeWsFrame.lower(WsFrame(true, byteArrayOf(5, 6))), gonder, 2, UniffiForeignFutureDroppedCallbackStruct())
    assertEquals(0.toByte(), gonder.bekle().second.code)
    // Each receive is a fresh call. The frame sent earlier comes back, and the optional frame
    // lifts to null once the connection is closed.
    fun al() = Tamamlanan().also { `uniffiCallbackInterfaceWsConnection$recv`.callback(tutamak, it, 3, UniffiForeignFutureDroppedCallbackStruct()) }
      .bekle().let { FfiConverterOptionalTypeWsFrame.lift(it.first!!) }
    val cerceve = al()!!
    assertTrue(cerceve.binary)
    assertArrayEquals(byteArrayOf(5, 6), cerceve.data)

    val kapat = Tamamlanan()
    `uniffiCallbackInterfaceWsConnection$closeConnection`.callback(tutamak, kapat, 4, UniffiForeignFutureDroppedCallbackStruct())
    assertEquals(0.toByte(), kapat.bekle().second.code)
    assertNull(al())
  }

  @Test fun kopyaVeSerbestBirakma() {
    val h = http { HttpResponse(200, emptyList(), ByteArray(0)) }
    val kopya = `uniffiCallbackInterfaceHttpClient$uniffiClone`.callback(h)
    // A clone is a new handle to the same object. Freeing the original leaves the clone usable,
    // while looking up the freed handle throws IllegalStateException.
    assertTrue(kopya != h && FfiConverterTypeHttpClient.handleMap.get(kopya) === FfiConverterTypeHttpClient.handleMap.get(h))
    `uniffiCallbackInterfaceHttpClient$uniffiFree`.callback(h)
    assertEquals(0.toByte(), iste(kopya).bekle().second.code)
    try { FfiConverterTypeHttpClient.handleMap.get(h); throw AssertionError() } catch (e: IllegalStateException) {}
    val ws = FfiConverterTypeWsClient.handleMap.insert(object : WsClient {
      override suspend fun connect(url: String, headers: List<HttpHeader>, value: Long): WsConnection = YankiBaglantisi()
    })
    // Freeing a clone must leave the original handle resolvable, as the two plain lookups at the
    // end check.
    `uniffiCallbackInterfaceWsClient$uniffiFree`.callback(`uniffiCallbackInterfaceWsClient$uniffiClone`.callback(ws))
    val c = FfiConverterTypeWsConnection.handleMap.insert(YankiBaglantisi())
    `uniffiCallbackInterfaceWsConnection$uniffiFree`.callback(`uniffiCallbackInterfaceWsConnection$uniffiClone`.callback(c))
    FfiConverterTypeWsClient.handleMap.get(ws)
    FfiConverterTypeWsConnection.handleMap.get(c)
  }

  @Test fun cagriHatasiVeGelecekTamamlama() {
    assertEquals("Unexpected CALL_ERROR", CallErrorHandler.lift(FfiConverterString.lower("x")).message)
    val sonuc = FfiConverterString.lower("hazir")
    // write() copies the buffer's fields into native memory, because the function below receives
    // only the raw address.
    sonuc.write()
    // The code starts at 9 to show that the function resets the status to 0 on success.
    val durum = UniffiRustCallStatus().apply { code = 9 }
    val alinan = FutureCompleteRustBufferFunction(Pointer.nativeValue(sonuc.pointer), durum)
    assertEquals(0.toByte(), durum.code)
    assertEquals("hazir", FfiConverterString.lift(alinan))
  }
}
