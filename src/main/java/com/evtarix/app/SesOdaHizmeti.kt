/*
 * Runs the voice room as a foreground service. guncelle starts it, or re-sends the konusur flag to
 * the running service. Each onStartCommand posts notification 2 on the low-importance "ses"
 * channel, reading speaking or listening, and durdur stops it.
 */
package com.evtarix.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// Sesli oda bagliyken uygulama arkadayken de odayi ayakta tutan on plan hizmeti.
class SesOdaHizmeti : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val konusur = intent?.getBooleanExtra("konusur", false) ?: false
    getSystemService(NotificationManager::class.java)
      .createNotificationChannel(NotificationChannel("ses", "Sesli oda", NotificationManager.IMPORTANCE_LOW))
    startForeground(2, Notification.Builder(this, "ses")
      .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
      .setContentTitle(if (konusur) "Sesli oda: konusuyorsun" else "Sesli oda: dinliyorsun")
      .setOngoing(true).build())
    // The system does not recreate the service after killing its process.
    return START_NOT_STICKY
  }

  companion object {
    // Baslatir ya da konusma/dinleme durumunu gunceller.
    fun guncelle(ctx: Context, konusur: Boolean) {
      // Any exception from starting is dropped; onPlanaGelindi makes the next attempt.
      try {
        ctx.startForegroundService(Intent(ctx, SesOdaHizmeti::class.java).putExtra("konusur", konusur))
      } catch (e: Exception) {}
    }

    fun durdur(ctx: Context) {
      ctx.stopService(Intent(ctx, SesOdaHizmeti::class.java))
    }

    // Arkadayken baslatilamayan hizmet uygulama one gelince yeniden baslatilir.
    fun onPlanaGelindi(activity: Activity) {
      // Reads both flags from EvtarixSes at the moment the activity comes forward.
      if (EvtarixSes.bagliMi) guncelle(activity, EvtarixSes.konusuyorMu)
    }
  }
}
