/*
 * Robolectric tests of Bildirimler, reached as the page reaches it through the bridge. once grants
 * the notification permission before each MainActivity is built. alarmCal fires the next scheduled
 * alarm, runs the main looper and returns the count of every notification posted so far. k.pause()
 * moves the activity out of the foreground.
 */
package com.evtarix.app

import android.app.AlarmManager
import android.app.NotificationManager
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BildirimlerTest : EtkinlikTest() {
  /**
   * Both times are long past, so the first check treats both entries as due.
   */
  val IKI = "[{\"baslik\":\"Saldiri\",\"yazi\":\"Kale kusatildi\",\"zaman\":1000},{\"baslik\":\"Ordu\",\"yazi\":\"Ordu geldi\",\"zaman\":2000}]"

  override fun once() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS")
  }

  fun alarmCal(): Int {
    val am = shadowOf(a.getSystemService(AlarmManager::class.java))
    // The !! fails the test when no alarm is scheduled.
    am.fireAlarm(am.peekNextScheduledAlarm()!!)
    bekle()
    return shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.size
  }

  @Test fun planlananlarUygulamaArkadaykenGosterilir() {
    kopru().zamanla(IKI)
    k.pause()
    assertEquals(2, alarmCal())
    val basliklar = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
      .map { it.extras.getString("android.title") }
    assertEquals(setOf("Saldiri", "Ordu"), basliklar.toSet())
    assertEquals("[]", Bildirimler.tercih(a).getString("plan", null))   // gosterilenler plandan cikar
  }

  @Test fun uygulamaOndeykenGosterilmez() {
    kopru().zamanla(IKI)
    // While the app is in front nothing is shown and the plan stays, so after pausing the next
    // alarm shows both entries.
    assertEquals(0, alarmCal())
    k.pause()
    assertEquals(2, alarmCal())
  }

  @Test fun kapaliykenGosterilmez() {
    kopru().zamanla(IKI)
    kopru().telBildirim(false)
    assertFalse(kopru().telBildirimAcik())
    k.pause()
    // acik is false, so denetle returns before reading any plan.
    assertEquals(0, alarmCal())
  }

  @Test fun bozukJsonReddedilir() {
    // The first string is not JSON. The second lacks zaman, so planla throws before anything is
    // stored.
    for (bozuk in listOf("{bozuk", "[{\"baslik\":\"x\"}]")) {
      try { kopru().zamanla(bozuk); throw AssertionError(bozuk) } catch (e: JSONException) {}
    }
    assertNull(Bildirimler.tercih(a).getString("plan", null))
  }

  @Test fun bildirimKisaltilmisBaslikVeYaziyla() {
    // 70 and 200 characters are cut to 60 and 140.
    kopru().bildirim("b".repeat(70), "y".repeat(200))
    val n = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("b".repeat(60), n.extras.getString("android.title"))
    assertEquals("y".repeat(140), n.extras.getString("android.text"))
    assertEquals("saldiri", n.channelId)
  }

  @Test fun izinBirKezSorulur() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.POST_NOTIFICATIONS")
    bekle(4000)
    // The first activity asks for the permission within 4000 ms of looper time and records
    // izinSoruldu, which keeps the second activity from asking.
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).lastRequestedPermission.requestedPermissions.single())
    assertTrue(Bildirimler.tercih(a).getBoolean("izinSoruldu", false))
    val ikinci = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    bekle(4000)
    assertNull(shadowOf(ikinci).lastRequestedPermission)
    kopru().bildirim("b", "y")      // izinsiz: izin istenir, bildirim dusurulur
    assertEquals(0, shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.size)
  }
}
