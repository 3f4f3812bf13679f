/*
 * Keeps a plan of phone notifications in the "bildirim" preferences and posts each one when it is
 * due. zamanla saves the page's JSON array and arms one AlarmManager alarm at its earliest time.
 * The alarm wakes BildirimAlici, whose denetle posts the due entries, saves the rest and re-arms
 * for the next one. Every alarm uses the same PendingIntent, so arming again replaces the pending
 * one.
 */
package com.evtarix.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException

/**
 * Telefon bildirimleri. Sayfa planini JSON dizisi olarak verir:
 * [{"baslik":"...","yazi":"...","zaman":<epoch ms>}]. Plan tercihlerde tutulur; AlarmManager
 * BildirimAlici'yi uyandirir, o da vakti gelenleri "saldiri" kanalinda gosterir.
 */
object Bildirimler {
  fun tercih(ctx: Context): SharedPreferences = ctx.getSharedPreferences("bildirim", Context.MODE_PRIVATE)

  // Ilk acilista aciktir; izin ancak acikken istenir.
  fun acik(ctx: Context): Boolean = tercih(ctx).getBoolean("acik", true)

  fun ayarla(ctx: Context, acik: Boolean) {
    val d = tercih(ctx).edit().putBoolean("acik", acik)
    // Kapatilinca planlananlar da durur.
    if (!acik) { d.remove("plan"); alarm(ctx).cancel(denetim(ctx)) }
    d.apply()
  }

  @Throws(JSONException::class)
  fun zamanla(ctx: Context, json: String) {
    val plan = JSONArray(json)
    planla(ctx, plan)   // zamansiz bir oge JSONException atar; plan saklanmaz
    // The new array replaces the whole stored plan; nothing is merged.
    tercih(ctx).edit().putString("plan", plan.toString()).apply()
  }

  // En erken vakte bir denetim kurulur.
  private fun planla(ctx: Context, plan: JSONArray) {
    // Example: times 1000 and 2000 arm one alarm at 1000. An empty array returns without arming or
    // cancelling anything.
    val ilk = (0 until plan.length()).minOfOrNull { plan.getJSONObject(it).getLong("zaman") } ?: return
    alarm(ctx).set(AlarmManager.RTC_WAKEUP, ilk, denetim(ctx))
  }

  fun ondeYaz(ctx: Context, onde: Boolean) {
    tercih(ctx).edit().putBoolean("onde", onde).apply()
  }

  fun denetimPlanla(ctx: Context, sonra: Long) {
    alarm(ctx).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sonra, denetim(ctx))
  }

  // Vakti gelenler gosterilir ve plandan cikar; uygulama ondeyse ya da bildirimler kapaliysa hicbiri.
  fun denetle(ctx: Context) {
    val t = tercih(ctx)
    // Returning here neither changes the plan nor arms a new alarm.
    if (!acik(ctx) || t.getBoolean("onde", false)) return
    val plan = JSONArray(t.getString("plan", "[]"))
    val kalan = JSONArray()
    val simdi = System.currentTimeMillis()
    var sira = t.getInt("sira", 0)
    val nm = ctx.getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(NotificationChannel("saldiri", "Saldiri uyarilari", NotificationManager.IMPORTANCE_HIGH))
    for (i in 0 until plan.length()) {
      val b = plan.getJSONObject(i)
      // An entry whose time equals now counts as due.
      if (b.getLong("zaman") > simdi) { kalan.put(b); continue }
      // % binds before +, so ids run from 100 to 1099. When sira reaches 1000 the id is 100 again,
      // which replaces that earlier notification if it is still shown.
      nm.notify(100 + sira++ % 1000, Notification.Builder(ctx, "saldiri")
        .setSmallIcon(android.R.drawable.stat_sys_warning)
        .setContentTitle(b.optString("baslik").take(60)).setContentText(b.optString("yazi").take(140))
        .setAutoCancel(true).build())
    }
    t.edit().putString("plan", kalan.toString()).putInt("sira", sira).apply()
    // With nothing left, no alarm is armed.
    planla(ctx, kalan)
  }

  private fun alarm(ctx: Context) = ctx.getSystemService(AlarmManager::class.java)

  /**
   * The same request code 0 and the same Intent are used on every call, which is what lets ayarla
   * cancel an alarm armed elsewhere.
   */
  private fun denetim(ctx: Context): PendingIntent = PendingIntent.getBroadcast(ctx, 0,
    Intent(ctx, BildirimAlici::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}

class BildirimAlici : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) = Bildirimler.denetle(ctx)
}
