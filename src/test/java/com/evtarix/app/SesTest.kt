package com.evtarix.app

import android.content.pm.PackageManager
import android.media.MediaPlayer
import io.livekit.android.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SesTest : EtkinlikTest() {
  val olaylar = mutableListOf<String>()
  val uygulama get() = shadowOf(RuntimeEnvironment.getApplication())

  fun gir(token: String = "jeton") {
    val sayfaya = EvtarixSes.dinleyici
    EvtarixSes.dinleyici = { olaylar += it; sayfaya?.invoke(it) }
    kopru().sesGir("wss://ses.oyun.example", token)
    bekle()
  }

  fun oda() = EvtarixSes::class.java.getDeclaredField("room").apply { isAccessible = true }.get(EvtarixSes) as Room

  /**
   * Turns each state event into its d value; for example, an event containing "durum" and
   * "d":"bagli" gives bagli.
   */
  fun durumlar() = olaylar.filter { it.contains("\"durum\"") }.map { it.substringAfter("\"d\":\"").substringBefore('"') }

  @After fun cik() { kopru().sesCik(); bekle() }

  @Test fun girisBaglanirHizmetBaslarMuzikDurur() {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
    kopru().muzikArka(true)
    val calar = MainActivity::class.java.getDeclaredField("arkaCalar").apply { isAccessible = true }.get(a) as MediaPlayer
    kopru().sesGir("ws://ses.oyun.example", "jeton")      // yalniz wss
    bekle()
    assertTrue(calar.isPlaying)
    gir()
    assertFalse(calar.isPlaying)
    assertEquals(listOf("baglaniyor", "bagli"), durumlar())
    assertEquals("window.tzSesOlay&&window.tzSesOlay(${olaylar.last()})", js())
    val hizmet = uygulama.nextStartedService
    assertEquals(SesOdaHizmeti::class.java.name, hizmet.component!!.className)
    assertEquals("{\"bag\":\"bagli\",\"mik\":false,\"ses\":true,\"koltuk\":false}", kopru().sesDurum())

    kopru().sesCik()
    bekle()
    assertEquals("yok", durumlar().last())
    assertEquals(SesOdaHizmeti::class.java.name, uygulama.nextStoppedService.component!!.className)
  }

  @Test fun reddedilenJetonKoparAtilanAtildi() {
    gir("")
    assertEquals(listOf("baglaniyor", "koptu"), durumlar())
    gir()
    oda().serverRemoveLocalParticipant()
    bekle()
    assertEquals("atildi", durumlar().last())
  }

  @Test fun mikrofonRolVeAnahtarla_izinsizDortDenemedeHata() {
    uygulama.grantPermissions("android.permission.RECORD_AUDIO")
    gir()
    // Asking for the microphone alone leaves it off. It opens only once sesRol(true) is set, and
    // sesRol(false) closes it again.
    kopru().sesMik(true)
    bekle()
    assertFalse(oda().localParticipant.isMicrophoneEnabled)
    kopru().sesRol(true)
    bekle()
    assertTrue(oda().localParticipant.isMicrophoneEnabled)
    assertEquals("{\"bag\":\"bagli\",\"mik\":true,\"ses\":true,\"koltuk\":true}", kopru().sesDurum())
    kopru().sesRol(false)
    bekle()
    assertFalse(oda().localParticipant.isMicrophoneEnabled)

    uygulama.denyPermissions("android.permission.RECORD_AUDIO")
    kopru().sesRol(true)
    kopru().sesMik(true)
    bekle(1400)
    assertFalse(olaylar.contains("{\"t\":\"mikHata\"}"))
    bekle(700)
    assertTrue(olaylar.contains("{\"t\":\"mikHata\"}"))
  }

  @Test fun hoparlorEngelVeKonusanlar() {
    gir()
    val bir = oda().serverAddParticipant("tz1")
    bekle()
    val iki = oda().serverAddParticipant("tz2")
    // Participants are addressed by the number after tz, so [1] mutes only tz1's track.
    kopru().sesEngel("[1]")
    assertEquals(0.0, bir.appliedVolume, 0.0)
    assertEquals(1.0, iki.appliedVolume, 0.0)
    kopru().sesHoparlor(false)
    assertEquals(0.0, iki.appliedVolume, 0.0)
    kopru().sesHoparlor(true)
    // Once the speaker is back on and an unreadable list has been sent, tz1 plays at full volume
    // again.
    kopru().sesEngel("bozuk")
    assertEquals(1.0, bir.appliedVolume, 0.0)
    kopru().sesEngel("[2]")
    // Only tz-numbered identities become ids: tz5 and tz7 give [5,7], and abc is dropped.
    oda().serverSetActiveSpeakers("tz5", "abc", "tz7")
    val uc = oda().serverAddParticipant("tz2")
    bekle()
    assertEquals(0.0, uc.appliedVolume, 0.0)       // sonradan gelen iz de engellenir
    assertTrue(olaylar.contains("{\"t\":\"konusan\",\"ids\":[5,7]}"))
  }

  @Test fun mikrofonIzniSorulurCevabiSayfayaGider() {
    gir()
    assertFalse(kopru().sesMikIzni())
    kopru().sesMikIzniIste()
    val istek = shadowOf(a).lastRequestedPermission
    assertEquals(88, istek.requestCode)
    a.onRequestPermissionsResult(88, istek.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals("window.tzSesOlay&&window.tzSesOlay({\"t\":\"izin\",\"v\":true})", js())
  }

  @Test fun hizmetOneGelinceYenidenBaslar() {
    gir()
    kopru().sesRol(true)
    // Drains the earlier start records, so the assertion sees only the start that follows
    // k.pause().resume(). After sesRol(true), that start must carry konusur true.
    while (uygulama.nextStartedService != null) {}
    k.pause().resume()
    assertTrue(uygulama.nextStartedService.getBooleanExtra("konusur", false))
  }
}
