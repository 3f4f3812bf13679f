/*
 * Robolectric tests of the MainActivity shell, driven the way a page drives it through the bridge
 * and navigation. They cover the loading screen's language and closing rules, and which of the two
 * WebViews, webA or webH, shows a page. They also cover passing a value to the next page through
 * sessionStorage, preloading the castle page and blocked network hosts. The rest test account
 * storage, the clipboard, keyboard insets, orientation, haptics, back handling, the file chooser,
 * memory trimming and music order.
 */
package com.evtarix.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Insets
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class KabukTest : EtkinlikTest() {
  @Test fun acilisSayfasiVePerdeKayitliDilde() {
    assertEquals(ASET + "acilis.html", shadowOf(a.webA).lastLoadedUrl)
    assertEquals(View.VISIBLE, perde().visibility)
    // Under an English default locale the text is English; otherwise it is Turkish.
    assertTrue(perdeYazi(), perdeYazi().startsWith(if (Locale.getDefault().language == "en") "Loading" else "Yükleniyor"))
    // commit writes at once, so the activity built next reads fr.
    a.getSharedPreferences("evtarix", Context.MODE_PRIVATE).edit().putString("dil", "fr").commit()
    a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(perdeYazi(), perdeYazi().startsWith("Chargement"))
  }

  @Test fun perdeBesSaniyedeKapanir() {
    assertEquals(View.VISIBLE, perde().visibility)
    bekle(5000)
    assertEquals(View.GONE, perde().visibility)
  }

  @Test fun perdeUcSaniyedenSonraDokununcaKapanir() {
    perde().performClick()
    bekle(300)
    assertEquals(View.VISIBLE, perde().visibility)
    // The wait before the second tap is real time, Thread.sleep, not looper time.
    Thread.sleep(3100)
    perde().performClick()
    bekle(300)
    assertEquals(View.GONE, perde().visibility)
  }

  @Test fun dilSaklanirPerdedeGorunurYanlisKodAlinmaz() {
    kopru().dilBildir("de")
    // A three-letter code is not taken, so de stays stored.
    kopru().dilBildir("DEU")
    assertEquals("de", a.getSharedPreferences("evtarix", Context.MODE_PRIVATE).getString("dil", null))
    assertEquals("de", ActionDispatcher(0, a)())
    perde().goster(false)
    assertTrue(perdeYazi().startsWith("Wird geladen"))
    // A dispatcher built with 1 and a String is expected to fail its cast.
    try { ActionDispatcher(1, "a")(); throw AssertionError() } catch (e: ClassCastException) {}
  }

  @Test fun haritaHazirOlunca_yoksa12SaniyedeGosterilir() {
    assertTrue(git(a.webA, ASET + "turkiye.html"))
    cevapla(a.webA, "null")
    val h = a.webH!!
    // turkiye.html loads in webH while webA stays visible over it.
    assertEquals(ASET + "turkiye.html", shadowOf(h).lastLoadedUrl)
    assertEquals(View.VISIBLE, a.webA!!.visibility)
    // haritaHazir counts only from webH's bridge; after it, webA hides and its page gets TZ_GIZLI.
    kopru(a.webA).haritaHazir()          // yalniz harita web'inin koprusu bekleyisi bitirir
    assertTrue(a.haritaBekle != 0)
    kopru(h).haritaHazir()
    assertEquals(0, a.haritaBekle)
    assertEquals(View.GONE, a.webA!!.visibility)
    assertEquals("window.TZ_GIZLI=true", js(a.webA))

    assertTrue(git(h, ASET + "kale.html"))  // diger sayfalar webA'da
    cevapla(h, "null")
    assertEquals(ASET + "kale.html", shadowOf(a.webA).lastLoadedUrl)
    assertEquals(View.GONE, h.visibility)

    git(a.webA, ASET + "turkiye.html")
    cevapla(a.webA, "null")
    // Without haritaHazir, webA hides after 12 s: it is still visible at 11900 ms and gone at
    // 12100 ms.
    bekle(11900)
    assertEquals(View.VISIBLE, a.webA!!.visibility)
    bekle(200)
    assertEquals(View.GONE, a.webA!!.visibility)
  }

  @Test fun gecisDegeriYeniYuklenenSayfayaTasinir() {
    assertTrue(git(a.webA, ASET + "turkiye.html"))
    cevapla(a.webA, "\"il:6\"")
    val h = a.webH!!
    shadowOf(h).webViewClient.onPageFinished(h, ASET + "turkiye.html")
    // The page's JSON-encoded answer is passed as is to setItem once the next page finishes
    // loading.
    assertTrue(js(h), js(h)!!.contains("sessionStorage.setItem('evtarix_git',\"il:6\")"))
    assertTrue(git(h, ASET + "kale.html#bati"))
    cevapla(h, "\"sur\"")
    shadowOf(a.webA).webViewClient.onPageFinished(a.webA, ASET + "kale.html")
    // The #bati fragment reaches the new page through tzSayfaGeldi, besides the carried value.
    assertTrue(js(), js()!!.contains("setItem('evtarix_git',\"sur\")") && js()!!.contains("tzSayfaGeldi(\"#bati\")"))
  }

  @Test fun kaleAcilisinArkasindaYuklenipOneAlinir() {
    val acilis = a.webA!!
    assertTrue(git(acilis, ASET + "kale.html"))
    cevapla(acilis, "\"kale:1\"")
    // kale.html loads in a separate waiting WebView behind the opening page, and navigating there
    // again reuses that WebView.
    val kale = a.kaleBekleyen!!
    assertEquals(ASET + "kale.html", shadowOf(kale).lastLoadedUrl)
    git(acilis, ASET + "kale.html")
    assertTrue(a.kaleBekleyen === kale)
    bekle(300)
    // After answering 0 the waiting page stays behind. After it answers 1 it becomes webA and gets
    // the carried value, and the opening WebView is destroyed.
    cevapla(kale, "0")
    bekle(100)
    cevapla(kale, "1")
    assertTrue(a.webA === kale)
    assertTrue(js(kale)!!.contains("sessionStorage.setItem('evtarix_git',\"kale:1\")"))
    assertTrue(shadowOf(acilis).wasDestroyCalled())
  }

  @Test fun izinsizAgEngellenir() {
    // true means the load was intercepted: kotu.example is blocked, while oyun.example loads.
    assertTrue(git(a.webA, "https://kotu.example/x"))
    assertFalse(git(a.webA, "https://oyun.example/sayfa"))
  }

  @Test fun hesapVePano() {
    kopru().hesapSakla("{\"id\":42}")
    assertEquals("{\"id\":42}", kopru().hesapGetir())
    assertTrue(kopru().panoyaYaz("x".repeat(250)))
    // The 250-character text is cut to 200 before it reaches the clipboard.
    assertEquals("x".repeat(200), (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
    assertEquals("x".repeat(200), kopru().panodanOku())
  }

  @Test fun klavyeYonTitresim() {
    val kok = a.webA!!.parent as View
    val ime = WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 840)).build()
    kok.dispatchApplyWindowInsets(ime)
    assertEquals(840, kok.paddingBottom)
    // The page gets the keyboard height in dp, which is 840 px divided by the display density.
    assertEquals("window.tzKlavyeH&&tzKlavyeH(${(840 / a.resources.displayMetrics.density).toInt()})", js())
    assertTrue(kopru().klavyeBildirir())
    kopru().klavyeUstAc(true)
    kok.dispatchApplyWindowInsets(ime)
    // With klavyeUstAc(true), the root no longer pads for the keyboard.
    assertEquals(0, kok.paddingBottom)
    kopru().yon(true)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
    kopru().titret()
    assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(a.window.decorView).lastHapticFeedbackPerformed())
  }

  @Test fun geriSayfayaSorulur() {
    a.onBackPressed()
    // The page decides: answer 1 keeps the activity, and 0 finishes it.
    cevapla(a.webA, "1")
    assertFalse(a.isFinishing)
    a.onBackPressed()
    cevapla(a.webA, "0")
    assertTrue(a.isFinishing)
  }

  @Test fun dosyaSeciciIkinciIstekteIlkineNullDoner() {
    val secici = shadowOf(a.webA).webChromeClient
    val secenek = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("image/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }
    val sonuclar = mutableListOf<Array<Uri>?>()
    secici.onShowFileChooser(a.webA, { sonuclar += it }, secenek)
    secici.onShowFileChooser(a.webA, { sonuclar += it }, secenek)
    // A second request while one is pending answers the first with null.
    assertEquals(listOf<Array<Uri>?>(null), sonuclar)
    val uri = Uri.parse("content://resim/1")
    assertEquals(41, shadowOf(a).nextStartedActivityForResult.requestCode)
    // onActivityResult is protected, hence the reflection; request code 41 delivers the picked Uri
    // to the second callback.
    Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
      .apply { isAccessible = true }.invoke(a, 41, Activity.RESULT_OK, Intent().setData(uri))
    assertEquals(uri, sonuclar[1]!!.single())
  }

  @Test fun bellekAzalincaSayfalaraSoylenir() {
    a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    // TRIM_MEMORY_RUNNING_LOW asks the page to free memory through tzBellekBosalt.
    assertEquals("window.tzBellekBosalt && window.tzBellekBosalt()", js())
  }

  @Test fun muzikParcalariSirayla() {
    val calinan = mutableListOf<Long>()
    // Records each source's start offset as it is set, and makes every track last 1000 ms.
    DataSource.setFileDescriptorTransform { _, yer -> calinan += yer; "$yer" }
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    kopru().muzikArka(true)
    repeat(4) { bekle(1100) }
    // After gece the order comes back to harita. Five tracks play within four 1100 ms steps,
    // because the first is set when the music starts.
    val sira = listOf("harita", "kale", "ana-menu", "gece", "harita")
    assertEquals(sira.map { a.assets.openFd("harita/ses/$it.mp3").startOffset }, calinan)
  }
}
