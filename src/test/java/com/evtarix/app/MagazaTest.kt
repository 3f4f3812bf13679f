/*
 * Drives the bridge returned by kopru() for purchases, Google sign-in, store and site updates,
 * Play Games and installer lookup. Each test then checks the JavaScript call sent back, read with
 * jsBekle or js, or the intent that was started. Work that finishes on other threads is awaited by
 * polling, as in acilanBekle. The site-update test serves its download from a local HttpServer.
 * yonlendir installs a JVM-wide URL handler once, and every later call only changes hedefPort,
 * which the handler reads on each connection.
 */
package com.evtarix.app

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.provider.Settings
import android.util.Base64
import com.google.android.gms.games.PlayGames
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

@RunWith(RobolectricTestRunner::class)
class MagazaTest : EtkinlikTest() {
  @Test fun satinAlMagazasizHataDoner_gecersizUrunDusurulur() {
    kopru().satinAl("elmas_e9", "42")
    assertNull(a.fatura)
    kopru().satinAl("elmas_e1", "42")
    assertEquals("window.tzSatinHata && window.tzSatinHata(\"urun:-1:yok\")", jsBekle("tzSatinHata"))
  }

  /**
   * A 4-character token leaves a.fatura null and a 20-character one sets it, so the accepted
   * length lies between the two.
   */
  @Test fun tuketmeJetonBoyuDenetlenir_bekleyenlerSorulur() {
    kopru().satinTuket("kisa")
    assertNull(a.fatura)
    kopru().satinTuket("j".repeat(20))
    assertTrue(a.fatura != null)
    kopru().satinBekleyen()
    bekle()
    assertFalse(jsBekle("tzSatin")!!.contains("tzSatinGeldi"))
  }

  @Test fun googleGirisHesaplaJetonHesapsizHata() {
    kopru().googleGiris()
    assertEquals("window.tzGoogleSonuc && window.tzGoogleSonuc(\"hata:NoCredentialException\")", jsBekle("tzGoogleSonuc"))
    shadowOf(AccountManager.get(a)).addAccount(Account("oyuncu@example.com", "com.google"))
    kopru().googleGiris()
    // The filter ends in "e" because the token's Base64 JSON header begins with that letter, which
    // keeps it apart from the earlier hata: result; the token sits between (" and ").
    val jeton = jsBekle("tzGoogleSonuc(\"e")!!.substringAfter("(\"").substringBefore("\")")
    // The middle dot-separated part is the body ShadowCredentialManager builds, with the account
    // name as email and the requested server client id as aud.
    val govde = String(Base64.decode(jeton.split(".")[1], Base64.URL_SAFE))
    assertTrue(govde, govde.contains("\"email\":\"oyuncu@example.com\"") && govde.contains("YOUR_SERVER_CLIENT_ID"))
  }

  @Test fun guncellemeBakMagazasizEksiBir_guncelleMagazaSayfasiniAcar() {
    kopru().guncellemeBak()
    assertEquals("window.tzGuncelleme && window.tzGuncelleme(-1)", jsBekle("tzGuncelleme"))
    kopru().guncelle()
    assertEquals("market://details?id=com.evtarix.app", acilanBekle()!!.dataString)
  }

  @Test fun siteGuncelleIzinsizAyarlaraGider() {
    shadowOf(a.packageManager).setCanRequestPackageInstalls(false)
    kopru().siteGuncelle()
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
    assertEquals("window.tzGuncelIlerleme && window.tzGuncelIlerleme(-2)", js())
  }

  @Suppress("DEPRECATION")
  @Test fun siteGuncelleIndirirImzayiDenetlerYukleyiciyeVerir() {
    // Port 0 lets the system pick a free port, and every request gets the same 200,000-byte body.
    val sunucu = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    sunucu.createContext("/") { t -> val b = ByteArray(200_000) { it.toByte() }; t.sendResponseHeaders(200, b.size.toLong()); t.responseBody.use { it.write(b) } }
    sunucu.start()
    yonlendir(sunucu.address.port)
    val pm = shadowOf(a.packageManager)
    pm.setCanRequestPackageInstalls(true)
    // This is the installed app's signature, and arsiv sets the one Robolectric reports for the
    // downloaded file, so the test decides whether they match.
    pm.getInternalMutablePackageInfo(a.packageName).signatures = arrayOf(Signature("a1b2"))
    val apk = File(a.cacheDir, "guncel/oyun.apk")
    fun arsiv(imza: String) = pm.setPackageArchiveInfo(apk.path,
      PackageInfo().apply { packageName = a.packageName; signatures = arrayOf(Signature(imza)) })
    try {
      arsiv("c3d4")
      kopru().siteGuncelle()
      assertEquals("window.tzGuncelIlerleme && window.tzGuncelIlerleme(-1)", jsBekle("(-1)"))
      assertFalse(apk.exists())
      // A matching signature must end at 100 and open the installer through the FileProvider URI.
      // It must also store a nonzero guncelleme time in Bildirimler' preferences, while a mismatch
      // gave -1 and deleted the file.
      arsiv("a1b2")
      kopru().siteGuncelle()
      assertEquals("window.tzGuncelIlerleme && window.tzGuncelIlerleme(100)", jsBekle("(100)"))
      val kur = acilanBekle()!!
      assertEquals("content://com.evtarix.app.fileprovider/guncel/oyun.apk", kur.dataString)
      assertEquals("application/vnd.android.package-archive", kur.type)
      assertTrue(Bildirimler.tercih(a).getLong("guncelleme", 0) > 0)
    } finally { sunucu.stop(0) }
  }

  /** Waits (up to 10 s) for work on other threads to start an activity. */
  fun acilanBekle(): Intent? {
    for (i in 0 until 200) { bekle(); shadowOf(a).nextStartedActivity?.let { return it }; Thread.sleep(50) }
    return null
  }

  // The game's server is not here: its https requests are sent to this machine's test server.
  fun yonlendir(port: Int) {
    // The port is set before the guard, so a test with a new server port is still redirected by
    // the factory installed on an earlier call.
    hedefPort = port
    // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
    // second call, so a system property records that it has been done.
    if (System.getProperty("evtarix.yonlendirme") != null) return
    System.setProperty("evtarix.yonlendirme", "1")
    // asil is created before the factory exists, so it keeps the JDK's own https handler.
    // URL(asil, …) reuses that handler for https specs, which sends every other host through real
    // https instead of back into this factory.
    val asil = URL("https://asil.example/")
    URL.setURLStreamHandlerFactory { protokol -> if (protokol != "https") null else object : URLStreamHandler() {
      override fun openConnection(u: URL): URLConnection =
        if (u.host == "oyun.example") URL("http://127.0.0.1:$hedefPort${u.file}").openConnection() else URL(asil, u.toString()).openConnection()
    } }
  }

  /**
   * The score 12.9 is stored as 12, so the fractional part is dropped.
   */
  @Test fun playGamesBasarimVeSkor() {
    kopru().pgsBasarim("ilk_zafer")
    kopru().pgsSkor("kaleler", 12.9)
    assertEquals("ilk_zafer", PlayGames.getAchievementsClient(a).unlocked.last())
    assertEquals("kaleler" to 12L, PlayGames.getLeaderboardsClient(a).scores.last())
  }

  @Test fun yukleyenVeSite() {
    @Suppress("DEPRECATION") a.packageManager.setInstallerPackageName(a.packageName, "com.android.vending")
    assertEquals("com.android.vending", kopru().yukleyen())
    assertTrue(kopru().siteMi())
  }

  companion object { @Volatile var hedefPort = 0 }
}
