/*
 * Hosts the game's HTML pages in WebViews and connects them to Android services. Pages load from
 * the bundled assets through WebViewAssetLoader. Link taps inside the asset host go to gecis,
 * which puts the map page (turkiye.html) in webH and other pages in webA, or loads kale.html in a
 * second web behind the opening page before swapping it in. Each move carries a short
 * sessionStorage value from one web to the next. Map moves are numbered (haritaNo, haritaBekle,
 * haritaKabul) and timed on the main-thread handler isci, and the loading curtain perde is hidden
 * only when neither the opening wait nor a map wait is running. Pages call native features through
 * the Kopru bridge, and the results come back as calls to window.tz* functions on webG, the web
 * that is currently shown.
 */
package com.evtarix.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewFeature
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executor

class MainActivity : Activity() {
  /**
   * Holds every page except the map. kaleOneAl replaces it with the Kale web that was loaded in
   * the background.
   */
  var webA: WebView? = null
  var webH: WebView? = null
  /**
   * The web that goster made visible most recently. The back button, billing results, sign-in,
   * update checks and music pause/resume all talk to this web only.
   */
  private var webG: WebView? = null
  var kaleBekleyen: WebView? = null   // arkada yuklenen Kale web'i
  var ilkKaleGeldi = false
  var haritaBekle = 0                 // bekleyen harita gecisinin numarasi; yoksa 0
  /**
   * The WebView's pending file-chooser callback, completed in onActivityResult under request code
   * 41. It is null when no chooser is open.
   */
  var dosyaGeri: ValueCallback<Array<Uri>>? = null
  /**
   * Fallback that ends the opening curtain 5000 ms after acilisPerdeBasla if haritaHazir has not
   * ended it first.
   */
  private val acilisSon = Runnable { acilisPerdeBitir() }
  private var acilisPerde = false
  /**
   * Safe to call twice because of the flag check. The old timeout is removed before the new one is
   * posted, so only one 5 s timer is ever pending.
   */
  fun acilisPerdeBasla() {
    if (acilisPerde) return
    acilisPerde = true
    perde?.goster(true)
    isci.removeCallbacks(acilisSon)
    isci.postDelayed(acilisSon, 5000)
  }
  /**
   * Hides the curtain only when no map move is waiting. Otherwise haritaBekleIptal hides it once
   * that wait ends.
   */
  fun acilisPerdeBitir() {
    if (!acilisPerde) return
    acilisPerde = false
    isci.removeCallbacks(acilisSon)
    if (haritaBekle == 0) perde?.gizle()   // harita gecisi bekleniyorsa perde acik kalir
  }
  /**
   * Counts up by one for each haritayaGec call, so that timers and ready signals from an earlier
   * map move can be told apart from the current one.
   */
  private var haritaNo = 0
  /**
   * Number of the map move whose page may now finish the wait through haritaHazir. A fresh load
   * sets it at once. A return to a live map sets it only after the handoff script has run, so a
   * haritaHazir that arrives before that script is ignored.
   */
  private var haritaKabul = 0
  /**
   * Set by klavyeUstAc. When true, the insets listener leaves no bottom padding for the keyboard,
   * although the keyboard height is still reported to the pages.
   */
  private var klavyeUstte = false
  private var haritaYedek: Runnable? = null
  private var halkaZaman: Runnable? = null
  /**
   * Once true, olcekDenetle never reloads a page again for the life of this activity.
   */
  private var olcekYenilendi = false
  /**
   * Main-thread handler for every delayed task in this class. onDestroy removes everything queued
   * on it.
   */
  val isci = Handler(Looper.getMainLooper())
  val ICERIK_HOST = "appassets.androidplatform.net"
  /**
   * Hosts that may load inside the WebViews. shouldOverrideUrlLoading cancels navigation to any
   * other host.
   */
  val IZINLI_AG = setOf("api.oyun.example", "oyun.example", "www.oyun.example")
  /**
   * Starts from the saved "dil" preference, or the device language if none is saved. dilBildir
   * updates it, and the curtain reads it through oyunDilAl.
   */
  private var oyunDil = "tr"
  private var perde: YuklemePerdesi? = null

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    // Sound events are forwarded to the pages through sesOlayGonder. onDestroy clears this
    // listener.
    EvtarixSes.dinleyici = { json -> sesOlayGonder(json) }
    // If Play Games fails to initialise, the error is swallowed and startup continues.
    try { PlayGamesSdk.initialize(this) } catch (e: Exception) {}
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (Build.VERSION.SDK_INT >= 28) {
      window.attributes = window.attributes.apply {
        layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
    }
    // Asetler https://appassets.androidplatform.net/ altindan sunulur
    val yukleyici = WebViewAssetLoader.Builder()
      .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
      .build()
    // Every web is built here with the same settings and clients. Each one gets its own Kopru
    // bound to itself (inside apply, this is the WebView), which lets haritaHazir tell which web
    // sent the call.
    fun yeniWeb(): WebView = WebView(this).apply {
      setBackgroundColor(Color.rgb(6, 32, 60))
      isLongClickable = false
      // yazi alanlarinda uzun basma calisir, baska yerde engellenir
      setOnLongClickListener { v -> (v as WebView).hitTestResult.type != WebView.HitTestResult.EDIT_TEXT_TYPE }
      isHapticFeedbackEnabled = false
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.setSupportZoom(false)
      settings.textZoom = 100
      settings.mediaPlaybackRequiresUserGesture = false
      // With file and content access turned off, assets reach the page only through the
      // intercepted https asset host.
      settings.allowFileAccess = false
      settings.allowContentAccess = false
      if (WebViewFeature.isFeatureSupported(WebViewFeature.OFF_SCREEN_PRERASTER)) {
        WebSettingsCompat.setOffscreenPreRaster(settings, true)
      }
      isVerticalScrollBarEnabled = false
      isHorizontalScrollBarEnabled = false
      overScrollMode = View.OVER_SCROLL_NEVER
      addJavascriptInterface(Kopru(this), "EvtarixApp")
      webChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView?, geri: ValueCallback<Array<Uri>>?,
                                       secenek: WebChromeClient.FileChooserParams?): Boolean {
          // Any earlier callback is completed with null before it is replaced, so the WebView is
          // never left waiting on an old chooser.
          dosyaGeri?.onReceiveValue(null)
          dosyaGeri = geri
          return try {
            // If secenek is null or no activity can handle the intent, the exception is caught,
            // the callback is dropped, and false tells the WebView that no chooser was opened.
            startActivityForResult(secenek!!.createIntent(), 41); true
          } catch (e: Exception) { dosyaGeri = null; false }
        }
      }
      webViewClient = object : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
          yukleyici.shouldInterceptRequest(request.url)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
          val uri = request.url
          val host = uri.host ?: ""
          // Links into the asset host count as page moves. gecis returns true when it has taken
          // the move over, or false to let this web load the link itself.
          if (host == ICERIK_HOST) return gecis(view, uri)
          // Returning true cancels the navigation, so hosts outside IZINLI_AG never load.
          return !IZINLI_AG.contains(host)
        }
        override fun onPageFinished(view: WebView, url: String?) {
          super.onPageFinished(view, url)
          // After each page load, the waiting handoff value is written first and the scale check
          // runs after it.
          gecYaz(view)
          olcekDenetle(view)
        }
      }
    }
    val root = FrameLayout(this)
    val ilkWeb = yeniWeb()
    webA = ilkWeb
    root.addView(ilkWeb, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                  FrameLayout.LayoutParams.MATCH_PARENT))
    // New webs are added at index 0, which puts them below every existing child. The curtain and
    // the current webA stay drawn on top.
    webFabrika = {
      yeniWeb().also { root.addView(it, 0,
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
    }
    // The Kale web goes in at webA's index, directly under webA. maxOf turns the -1 that
    // indexOfChild returns, when webA is not a child, into 0.
    kaleFabrika = {
      yeniWeb().also { root.addView(it, maxOf(0, root.indexOfChild(webA)),
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
    }
    oyunDil = getSharedPreferences("evtarix", MODE_PRIVATE)
      .getString("dil", null) ?: Locale.getDefault().language
    @Suppress("UNCHECKED_CAST")
    perde = YuklemePerdesi(this, ActionDispatcher(0, this) as () -> String).also {
      it.kapatIstek = ActionDispatcher(1, this) as () -> Unit
      root.addView(it, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT))
    }
    // tam is the keyboard height in pixels: the IME inset on API 30+, or the older bottom
    // system-window inset below that.
    root.setOnApplyWindowInsetsListener { v, insets ->
      val tam = if (Build.VERSION.SDK_INT >= 30) {
        insets.getInsets(WindowInsets.Type.ime()).bottom
      } else {
        @Suppress("DEPRECATION") insets.systemWindowInsetBottom
      }
      val altBosluk = if (klavyeUstte) 0 else tam   // klavyeUstte ise alt bosluk birakilmaz
      // sonIme starts at -1, so the first pass always reports a value, even 0. For example, tam =
      // 825 at density 2.75 is reported as 300 CSS pixels.
      if (tam != sonIme) {                          // klavye yuksekligi css piksel olarak sayfalara bildirilir
        sonIme = tam
        val css = (tam / resources.displayMetrics.density).toInt()
        for (w in listOf(webA, webH)) w?.evaluateJavascript("window.tzKlavyeH&&tzKlavyeH($css)", null)
      }
      if (v.paddingBottom != altBosluk) {
        v.setPadding(0, 0, 0, altBosluk)
        // padding degisince odaktaki yazi alanini gorunur tut
        if (altBosluk > 0) webG?.postDelayed({ webG?.evaluateJavascript(
          "(function(){var a=document.activeElement;if(a&&/INPUT|TEXTAREA/.test(a.tagName))a.scrollIntoView({block:'center'});})()",
          null) }, 250)
      }
      insets
    }
    setContentView(root)
    tamEkran()
    val bTercih = Bildirimler.tercih(this)
    // The "izinSoruldu" flag is saved before the request, so the app asks for notification
    // permission at launch at most once, 4 s after startup.
    if (Bildirimler.acik(this) && !bTercih.getBoolean("izinSoruldu", false)) {
      bTercih.edit().putBoolean("izinSoruldu", true).apply()
      isci.postDelayed({ izinIste() }, 4000)
    }
    acilisPerdeBasla()
    val acilisSayfa = "acilis.html"
    if (acilisSayfa.startsWith("turkiye.html")) {
      val w = webFabrika!!()
      webH = w; w.loadUrl("https://$ICERIK_HOST/harita/acilis.html"); goster(w)
    } else {
      // The opening page loads in the first web, and goster makes it webG.
      ilkWeb.loadUrl("https://$ICERIK_HOST/harita/acilis.html"); goster(ilkWeb)
    }
  }

  companion object {
    // ActionDispatcher's kinds 0 and 1: the curtain's language and its close request.
    fun oyunDilAl(a: MainActivity): String = a.oyunDil
    fun acilisBitirDon(a: MainActivity) = a.acilisPerdeBitir()
  }

  /**
   * Both factories are set in onCreate. The !! calls elsewhere rely on onCreate having run first.
   */
  private var webFabrika: (() -> WebView)? = null
  private var kaleFabrika: (() -> WebView)? = null
  // Handoff values (and fragments) for webs whose target page was still to load; see gecYaz.
  private val gecBekleyen = java.util.WeakHashMap<WebView, Pair<String, String>>()

  private var sonIme = -1

  /**
   * Background tracks, played one after another. arkaSira picks the current track, and arkaIstek
   * records whether the page wants background music.
   */
  private val ARKA = listOf("harita", "kale", "ana-menu", "gece")
  private var arkaSira = 0; private var arkaCalar: MediaPlayer? = null; private var arkaIstek = false
  private val SES_IZIN = 88   // mikrofon izni istek kodu

  /**
   * Builds the player on first use and resumes it after that. If no player can be prepared, it
   * does nothing.
   */
  private fun arkaCal() {
    val calar = arkaCalar ?: arkaHazirla().also { arkaCalar = it } ?: return
    if (!calar.isPlaying) calar.start()   // duraklatilmis ses kaldigi yerden devam eder
  }

  /**
   * Plays harita/ses/<name>.mp3 from the assets at 0.2 volume, prepared synchronously. When a
   * track ends, the player is released and the index moves on: with four tracks, index 3 wraps to
   * 0. If the asset cannot be opened, null is returned and the index does not change, so the same
   * track is tried again next time.
   */
  private fun arkaHazirla(): MediaPlayer? = try {
    val fd = assets.openFd("harita/ses/${ARKA[arkaSira]}.mp3")
    MediaPlayer().apply {
      setAudioAttributes(AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build())
      setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
      fd.close()
      setVolume(0.2f, 0.2f)
      prepare(); setOnCompletionListener {      // parca bitince siradakine gec
        it.release(); arkaCalar = null
        arkaSira = (arkaSira + 1) % ARKA.size
        if (arkaIstek) arkaCal()
      }
    }
  } catch (e: Exception) { null }   // parca yok/okunamadi -> sessiz, cokmesin

  var fatura: BillingClient? = null

  /**
   * Builds the billing client once. Its listener reports each purchase in an OK update, reports
   * "iptal" when the user cancels, and reports "hata" for any other code. If the client is already
   * ready, sonra runs at once; otherwise it runs when connection setup finishes.
   */
  private fun faturaHazir(sonra: (BillingClient) -> Unit) {
    val c = fatura ?: BillingClient.newBuilder(this)
      .setListener { r, list ->
        if (r.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
          for (a in list) satinBildir(a)
        } else satinHata(
          if (r.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) "iptal" else "hata")
      }
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .build().also { fatura = it }
    if (c.isReady) sonra(c)
    else c.startConnection(object : BillingClientStateListener {
      override fun onBillingSetupFinished(r: BillingResult) { sonra(c) }
      override fun onBillingServiceDisconnected() {}
    })
  }

  private fun satinBildir(a: Purchase) {
    // Pending purchases are not reported. Only the first product id is sent, and JSONObject.quote
    // turns the id and the token into JS string literals.
    if (a.purchaseState == Purchase.PurchaseState.PENDING) return
    val urun = a.products.firstOrNull() ?: return
    runOnUiThread {
      webG?.evaluateJavascript("window.tzSatinGeldi && window.tzSatinGeldi(" + JSONObject.quote(urun) + "," +
        JSONObject.quote(a.purchaseToken) + ")", null)
    }
  }

  fun satinHata(s: String) {
    runOnUiThread {
      webG?.evaluateJavascript("window.tzSatinHata && window.tzSatinHata(${JSONObject.quote(s)})", null)
    }
  }

  /**
   * json is placed into the script as a raw JS expression. When voice is not connected, background
   * music is wanted, and the event text contains "durum", the music is restarted.
   */
  private fun sesOlayGonder(json: String) {
    runOnUiThread {
      for (w in listOf(webA, webH)) w?.evaluateJavascript("window.tzSesOlay&&window.tzSesOlay($json)", null)
      if (!EvtarixSes.bagliMi && arkaIstek && json.contains("\"durum\"")) arkaCal()
    }
  }

  // Sayfa gecisleri: harita (turkiye.html) webH'da, diger sayfalar webA'da acilir.
  fun gecis(vw: WebView, uri: Uri): Boolean {
    // Returns true when this method has taken over the move (the source web's own navigation is
    // then cancelled), or false to let vw load the URL itself.
    val dosya = uri.lastPathSegment ?: return false
    val harita = dosya == "turkiye.html"
    // Moving from webA to any page other than the map abandons a map move that is still waiting.
    if (!harita && vw == webA) haritaVazgec()
    // Acilistan Kale'ye gecerken Kale arkada yuklenir, hazir olunca one alinir.
    if (dosya == "kale.html" && vw == webA &&
        vw.url?.substringBefore('#')?.substringBefore('?')?.endsWith("/acilis.html") == true) {
      kaleArkadaAc(vw, uri.toString()); return true
    }
    // The map web is created on first need. If webA is null, the move is left to vw.
    val targetWeb = if (harita) webH ?: webFabrika!!().also { webH = it } else webA ?: return false
    // When the target is the web that was tapped, it simply navigates in place.
    if (targetWeb === vw) return false
    val url = uri.toString()
    val frag = uri.fragment?.let { "#$it" } ?: ""
    // Hedef web bu sayfayi zaten yuklediyse yeniden yuklenmez.
    val canli = targetWeb.url?.substringBefore('#')?.substringBefore('?')?.endsWith("/$dosya") == true
    // The evtarix_git value is moved out of the source page's sessionStorage and written into the
    // target page, because each WebView keeps its own sessionStorage; a page that still has to load
    // gets it from gecYaz. The raw result is JSON-encoded and is inserted as a JS literal; values of
    // 300 characters or more become "null".
    vw.evaluateJavascript("(function(){try{var v=sessionStorage.getItem('evtarix_git');sessionStorage.removeItem('evtarix_git');return v;}catch(e){return null;}})()") { raw ->
      val gec = if (raw != null && raw != "null" && raw.length < 300) raw else "null"
      // A map move goes to haritayaGec. A page that is not yet loaded keeps its value in
      // gecBekleyen until onPageFinished. A page that is already live gets the value straight
      // away, plus a resize event 60 ms later.
      if (harita) {
        haritayaGec(targetWeb, url, frag, gec, canli)
      } else if (!canli) {
        gecBekleyen[targetWeb] = gec to frag
        targetWeb.loadUrl(url); goster(targetWeb)
      } else {
        goster(targetWeb)
        targetWeb.evaluateJavascript(
          "(function(){try{var g=$gec;if(g)sessionStorage.setItem('evtarix_git',g);}catch(e){}" +
          "if(window.tzSayfaGeldi)window.tzSayfaGeldi(${JSONObject.quote(frag)});" +
          "setTimeout(function(){window.dispatchEvent(new Event('resize'));},60);})()", null)
      }
    }
    return true
  }

  /**
   * Writes a waiting handoff value into the page that has loaded since, and tells the page of its
   * arrival as on a return to a live page.
   */
  private fun gecYaz(vw: WebView) {
    // remove makes sure each value is delivered only once. When the value is "null", nothing runs,
    // so tzSayfaGeldi is not called either.
    val (gec, frag) = gecBekleyen.remove(vw) ?: return
    if (gec != "null") vw.evaluateJavascript("(function(){try{sessionStorage.setItem('evtarix_git',$gec);}catch(e){}" +
      "if(window.tzSayfaGeldi)window.tzSayfaGeldi(${JSONObject.quote(frag)});})()", null)
  }

  /**
   * Clears any map wait, then hides and pauses whichever of webA and webH is not vw, marking it
   * TZ_GIZLI. The pending Kale web is not part of that list.
   */
  private fun goster(vw: WebView) {
    haritaBekleIptal()
    for (w in listOf(webA, webH)) if (w != null && w !== vw) {
      w.evaluateJavascript("window.TZ_GIZLI=true", null)
      w.visibility = View.GONE; w.onPause()
    }
    vw.visibility = View.VISIBLE; vw.onResume(); vw.requestFocus(); webG = vw
  }

  /**
   * Creates webH without showing it and starts loading the map, unless webH already exists.
   */
  fun haritaArkadaKur() { if (webH == null) webFabrika!!().also { webH = it; it.visibility = View.INVISIBLE }.loadUrl("https://$ICERIK_HOST/harita/turkiye.html") }

  /**
   * Acts only when no matches the current wait, so a 12 s fallback left over from an earlier move
   * does nothing. goster then clears the wait and hides the curtain.
   */
  private fun haritaBekleBitir(no: Int) {
    if (no != 0 && no == haritaBekle) {
      val w = webH
      if (w == null) { haritaBekleIptal(); return }
      goster(w)
    }
  }

  /**
   * Resets both move numbers and removes the fallback and curtain timers. The curtain is hidden
   * unless the opening curtain is still running.
   */
  private fun haritaBekleIptal() {
    haritaBekle = 0
    haritaKabul = 0
    haritaYedek?.let(isci::removeCallbacks); haritaYedek = null
    halkaZaman?.let(isci::removeCallbacks); halkaZaman = null
    // acilis perdesi surerken perde kapanmaz
    if (!acilisPerde) perde?.gizle()
  }

  /**
   * Does nothing unless a map move is waiting. After clearing the wait, webH is hidden and paused
   * unless it is already the shown web.
   */
  private fun haritaVazgec() {
    if (haritaBekle == 0) return
    haritaBekleIptal()
    val w = webH
    if (w != null && w !== webG) {
      w.evaluateJavascript("window.TZ_GIZLI=true", null)
      w.visibility = View.GONE; w.onPause()
    }
  }

  /**
   * aktifBekleyis is read before the cancel clears it. webH is made visible while it still sits
   * under webA, so it renders behind webA until goster hides webA.
   */
  private fun haritayaGec(vw: WebView, url: String, frag: String, geciciRaw: String, geriDonus: Boolean) {
    val aktifBekleyis = haritaBekle != 0
    haritaBekleIptal()
    val no = ++haritaNo
    haritaBekle = no
    if (vw.visibility != View.VISIBLE) vw.visibility = View.VISIBLE
    vw.onResume()
    if (!geriDonus) {
      haritaKabul = no
      // If a wait was already running and webH has a URL, the earlier load carries on, and this
      // call's handoff value is not queued.
      if (!aktifBekleyis || vw.url == null) { gecBekleyen[vw] = geciciRaw to frag; vw.loadUrl(url) }
    } else {
      vw.evaluateJavascript(
        "(function(){try{var g=$geciciRaw;if(g)sessionStorage.setItem('evtarix_git',g);}catch(e){}" +
        "if(window.tzSayfaGeldi)window.tzSayfaGeldi(${JSONObject.quote(frag)});" +
        "setTimeout(function(){window.dispatchEvent(new Event('resize'));},60);})()") {
        // Accepts the move only if no newer map move has started since this script was sent.
        if (haritaBekle == no) haritaKabul = no
      }
    }
    // harita hazir bildirimi gelmezse 12 sn sonra yine de gosterilir
    haritaYedek = Runnable { haritaBekleBitir(no) }.also { isci.postDelayed(it, 12000) }
    // The curtain appears only if the map has not arrived within 300 ms, so quick moves never show
    // it.
    halkaZaman = Runnable { if (haritaBekle == no) perde?.goster(false) }.also { isci.postDelayed(it, 300) }
  }

  // Indirilen APK bu uygulamanin paket adini ve imzasini tasiyor mu
  @Suppress("DEPRECATION")
  private fun apkBizim(file: File): Boolean = try {
    val pm = packageManager
    var paket: String? = null
    var apkImza: Set<String> = emptySet()
    var bizimImza: Set<String> = emptySet()
    if (Build.VERSION.SDK_INT >= 28) {
      val info = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
      paket = info?.packageName
      apkImza = imzaYeni(info)
      bizimImza = imzaYeni(pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES))
    }
    if (apkImza.isEmpty()) {
      val info = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
      paket = info?.packageName
      apkImza = imzaEski(info)
      bizimImza = imzaEski(pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES))
    }
    paket == packageName && apkImza.isNotEmpty() && apkImza == bizimImza
  } catch (e: Exception) { false }

  private fun imzaEski(info: PackageInfo?): Set<String> {
    @Suppress("DEPRECATION") return imzaOzet(info?.signatures)
  }

  /**
   * Each certificate becomes a 64-character lowercase hex string. The digest is reset after each
   * digest() call, so one instance can be reused. A null array gives an empty set.
   */
  private fun imzaOzet(sigs: Array<Signature>?): Set<String> {
    val md = MessageDigest.getInstance("SHA-256")
    return (sigs ?: emptyArray()).map { s ->
      md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }.toSet()
  }

  /**
   * With several signers, all content signers are compared. Below API 28, or with no signingInfo,
   * it returns an empty set so that apkBizim uses its fallback.
   */
  private fun imzaYeni(info: PackageInfo?): Set<String> {
    if (Build.VERSION.SDK_INT < 28) return emptySet()
    val s = info?.signingInfo ?: return emptySet()
    // Tek imzaci varsa imza gecmisinin son (guncel) sertifikasi alinir.
    val c = if (s.hasMultipleSigners()) s.getApkContentsSigners()
      else s.getSigningCertificateHistory()?.let { h -> h.takeLast(1) }?.toTypedArray()
    return imzaOzet(c)
  }

  /**
   * Uses request code 7. onRequestPermissionsResult acts only on SES_IZIN, so this result is not
   * used.
   */
  private fun izinIste() {
    if (Build.VERSION.SDK_INT >= 33 &&
        checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 7)
    }
  }

  /**
   * Makes the system bars transparent and hides them, with swipe to show them briefly. It runs
   * again on focus gain, on orientation changes and after clipboard writes. Errors in the colour
   * and cutout settings are ignored.
   */
  private fun tamEkran() {
    try {
      window.statusBarColor = 0
      window.navigationBarColor = 0
      if (Build.VERSION.SDK_INT >= 29) {
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
      }
      if (Build.VERSION.SDK_INT >= 30) {
        window.attributes = window.attributes.apply {
          layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
      }
    } catch (e: Exception) {}
    if (Build.VERSION.SDK_INT >= 30) {
      window.setDecorFitsSystemWindows(false)
      window.insetsController?.let {
        it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      }
    } else {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == 41) {
      val uri = data?.data
      // A cancel or an empty result sends null, which closes the page's file input with no file.
      dosyaGeri?.onReceiveValue(if (resultCode == RESULT_OK && uri != null) arrayOf(uri) else null)
      dosyaGeri = null
    }
  }

  override fun onBackPressed() {
    // During a map wait, back abandons the move and does nothing else.
    if (haritaBekle != 0) { haritaVazgec(); return }
    val w = webG
    if (w == null) { super.onBackPressed(); return }
    // The page's tzGeri decides. The result "1" means the page handled back; a missing function or
    // a false result falls through to the default back action.
    w.evaluateJavascript("(window.tzGeri && window.tzGeri()) ? 1 : 0") { s ->
      if (s?.trim() != "1") super.onBackPressed()
    }
  }

  override fun onDestroy() {
    EvtarixSes.dinleyici = null
    EvtarixSes.cik(this)
    // Removes every queued timer and map poll, so none of them can reach views after the activity
    // is destroyed.
    isci.removeCallbacksAndMessages(null)
    arkaCalar?.release()
    arkaCalar = null
    // The billing client's service connection ends with the activity.
    fatura?.endConnection()
    fatura = null
    super.onDestroy()
  }

  override fun onPause() {
    super.onPause()
    val no = haritaBekle
    // Leaving the app ends a waiting map move at once by showing webH.
    if (no != 0) haritaBekleBitir(no)
    arkaCalar?.let { if (it.isPlaying) it.pause() }
    webG?.evaluateJavascript("window.tzMuzikDur && window.tzMuzikDur()", null)
    Bildirimler.ondeYaz(applicationContext, false)
    // Asks Bildirimler to schedule a check 120000 ms (two minutes) ahead.
    Bildirimler.denetimPlanla(applicationContext, 120000L)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == SES_IZIN) {
      // An empty grantResults, as when the dialog is cancelled, counts as denied. The page gets
      // {"t":"izin","v":false}.
      val izin = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
      sesOlayGonder("{\"t\":\"izin\",\"v\":$izin}")
    }
  }

  override fun onResume() {
    super.onResume()
    SesOdaHizmeti.onPlanaGelindi(this)
    // Background music resumes only when the page wants it and voice is not connected.
    if (arkaIstek && !EvtarixSes.bagliMi) arkaCal()
    webG?.evaluateJavascript("window.tzMuzikDevam && window.tzMuzikDevam(); window.TZ && TZ.guncelTara && TZ.guncelTara()", null)
    Bildirimler.ondeYaz(applicationContext, true)
    // Runs only if the billing client already exists and is ready. Owned in-app purchases are
    // reported again, and those that are not pending reach tzSatinGeldi.
    fatura?.takeIf { it.isReady }
      ?.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { _, liste ->
        for (a in liste) satinBildir(a)
      }
  }

  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    // Asks both pages to free memory from TRIM_MEMORY_RUNNING_LOW upward.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
      for (w in listOfNotNull(webA, webH)) w.evaluateJavascript("window.tzBellekBosalt && window.tzBellekBosalt()", null)
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) tamEkran()
  }

  private fun magazaAc() {
    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    // Play Store acilamazsa tarayicida acilir
    catch (e: Exception) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))) } catch (e2: Exception) {} }
  }

  // Sayfanin olcegi cihazla uyusmuyorsa bir kez yeniden yuklenir.
  fun olcekDenetle(v: WebView) {
    // Skipped while Kale is loading in the background, or while the view has no width or is not
    // visible.
    if (olcekYenilendi || kaleBekleyen != null || v.width <= 0 || v.visibility != View.VISIBLE) return
    v.evaluateJavascript("(function(){var v=window.visualViewport;return innerWidth+','+devicePixelRatio+','+(v?v.scale:1)+','+(v?v.width:innerWidth)})()") { s ->
      val p = (s ?: "").trim('"').split(',').mapNotNull { it.toDoubleOrNull() }
      if (p.size < 4 || p[0] <= 0 || olcekYenilendi || kaleBekleyen != null || v.width <= 0) return@evaluateJavascript
      val d = resources.displayMetrics.density.toDouble()
      // Reloads when any check is off by more than its tolerance: the scale is more than 3% from
      // 1, the visual width is more than 5% from innerWidth, dpr×innerWidth is more than 5% from
      // the view's pixel width, or dpr is more than 5% from the density. Example: a 1080 px view,
      // density 2.75 and innerWidth 980 give 2695 against 1080, so the page reloads.
      val yeni = Math.abs(p[2] - 1.0) > 0.03 || Math.abs(p[3] - p[0]) > p[0] * 0.05 ||
        Math.abs(p[1] * p[0] - v.width) > v.width * 0.05 || Math.abs(p[1] - d) > d * 0.05
      if (yeni) { olcekYenilendi = true; v.reload() }
    }
  }

  // Kale arkada yuklenir; sayfa hazir olunca ya da 8 sn sonra one alinir.
  private fun kaleArkadaAc(kaynak: WebView, adres: String) {
    // Only one Kale web can be pending at a time. Without a factory, the source web loads Kale
    // itself.
    if (kaleBekleyen != null) return
    val yeni = kaleFabrika?.invoke()
      ?: return kaynak.loadUrl(adres)
    kaleBekleyen = yeni; yeni.visibility = View.VISIBLE; yeni.loadUrl(adres)
    // The handoff value moves from the opening page to Kale, which gets it from gecYaz.
    kaynak.evaluateJavascript("(function(){try{var v=sessionStorage.getItem('evtarix_git');sessionStorage.removeItem('evtarix_git');return v;}catch(e){return null;}})()") { raw ->
      gecBekleyen[yeni] = (if (raw != null && raw != "null" && raw.length < 300) raw else "null") to
        (Uri.parse(adres).fragment?.let { "#$it" } ?: "")
    }
    val basla = SystemClock.uptimeMillis()
    lateinit var bak: Runnable
    // The first poll runs at 300 ms and then every 100 ms. Kale is ready when its path ends in
    // kale.html, the document is past loading, and there is no tzyukle element. After 8000 ms it
    // is brought forward anyway.
    bak = Runnable {
      // A newer or finished Kale switch changes kaleBekleyen, which stops this poll.
      if (kaleBekleyen !== yeni) return@Runnable
      yeni.evaluateJavascript("(location.pathname.endsWith('/kale.html')&&document.readyState!=='loading'&&!document.getElementById('tzyukle'))?1:0") { hazir ->
        if (kaleBekleyen !== yeni) return@evaluateJavascript
        if (hazir?.trim() != "1" && SystemClock.uptimeMillis() - basla <= 8_000)
          isci.postDelayed(bak, 100)
        else kaleOneAl(yeni, kaynak)
      }
    }
    isci.postDelayed(bak, 300)
  }

  private fun kaleOneAl(yeni: WebView, kaynak: WebView) {
    // The Kale web becomes webA and is shown, then receives any late handoff value. The opening
    // web is removed from the layout and destroyed.
    kaleBekleyen = null; webA = yeni; goster(yeni); gecYaz(yeni)
    (kaynak.parent as? ViewGroup)?.removeView(kaynak); kaynak.destroy()
  }

  // JavaScript'ten "EvtarixApp" adiyla cagrilan kopru
  inner class Kopru(private val sahip: WebView? = null) {
    /**
     * On API 33+ without the permission, the app asks for it and drops this notification. Every
     * notification uses id 1, so a new one replaces the one before. The title is cut to 60
     * characters and the text to 140.
     */
    @JavascriptInterface fun bildirim(baslik: String, yazi: String) {
      runOnUiThread {
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
          requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 7)
          return@runOnUiThread
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("saldiri", "Saldiri uyarilari", NotificationManager.IMPORTANCE_HIGH))
        nm.notify(1, Notification.Builder(this@MainActivity, "saldiri")
          .setSmallIcon(android.R.drawable.stat_sys_warning)
          .setContentTitle(baslik.take(60)).setContentText(yazi.take(140))
          .setAutoCancel(true).build())
      }
    }

    @JavascriptInterface fun dilBildir(k: String) {
      runOnUiThread {
        // Accepts exactly two lowercase ASCII letters, so "en" is saved while "EN" or "eng" is
        // ignored. Saving the same code again writes nothing.
        if (Regex("^[a-z]{2}$").matches(k) && k != oyunDil) {
          oyunDil = k
          getSharedPreferences("evtarix", Context.MODE_PRIVATE).edit().putString("dil", k).apply()
        }
      }
    }

    /**
     * Sends tzGoogleSonuc either an ID token or a text that starts with "hata:". A thrown
     * exception's class and message are cut to 160 characters. The executor runs callbacks on the
     * UI thread.
     */
    @JavascriptInterface fun googleGiris() {
      runOnUiThread {
        val sonuc: (String) -> Unit = { s ->
          runOnUiThread {
            webG?.evaluateJavascript("window.tzGoogleSonuc && window.tzGoogleSonuc(${JSONObject.quote(s)})", null)
          }
        }
        val istek = GetCredentialRequest.Builder()
          .addCredentialOption(GetGoogleIdOption.Builder().setServerClientId("YOUR_SERVER_CLIENT_ID").build())
          .build()
        try {
          CredentialManager.create(this@MainActivity).getCredentialAsync(this@MainActivity, istek, null,
            Executor { runOnUiThread(it) },
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
              override fun onResult(result: GetCredentialResponse) {
                val kimlik = result.credential
                if (kimlik is CustomCredential &&
                    kimlik.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                  sonuc(GoogleIdTokenCredential.createFrom(kimlik.data).idToken)
                } else sonuc("hata:tur")
              }
              override fun onError(e: GetCredentialException) {
                sonuc("hata:${e.javaClass.simpleName}")
              }
            })
        } catch (e: Exception) {
          sonuc("hata:" + "${e.javaClass.simpleName} ${e.message ?: ""}".take(160))
        }
      }
    }

    /**
     * Starts an immediate in-app update under request code 77 when one is available and allowed.
     * Otherwise, or on any failure, it opens the store page.
     */
    @JavascriptInterface fun guncelle() {
      runOnUiThread {
        try {
          val yonetici = AppUpdateManagerFactory.create(this@MainActivity)
          yonetici.appUpdateInfo.addOnSuccessListener { info ->
            val durum = info.updateAvailability()
            if ((durum == UpdateAvailability.UPDATE_AVAILABLE ||
                 durum == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
              yonetici.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this@MainActivity, 77)
            } else magazaAc()
          }.addOnFailureListener { magazaAc() }
        } catch (e: Exception) {
          magazaAc()
        }
      }
    }

    /**
     * Tells the page 0 for no update, the available version code when there is one, or -1 on
     * failure.
     */
    @JavascriptInterface fun guncellemeBak() {
      runOnUiThread {
        val bildir: (Int) -> Unit = { v ->
          webG?.evaluateJavascript("window.tzGuncelleme && window.tzGuncelleme($v)", null)
        }
        try {
          AppUpdateManagerFactory.create(this@MainActivity).appUpdateInfo.addOnSuccessListener { info ->
            val durum = info.updateAvailability()
            bildir(if (durum != UpdateAvailability.UPDATE_AVAILABLE &&
                       durum != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) 0
                   else info.availableVersionCode())
          }.addOnFailureListener { bildir(-1) }
        } catch (e: Exception) {
          bildir(-1)
        }
      }
    }

    @JavascriptInterface fun haritaHazir() {
      runOnUiThread {
        // Only the map web can end the opening curtain, 1500 ms after it reports ready.
        if (sahip != null && sahip == webH && acilisPerde) isci.postDelayed({ acilisPerdeBitir() }, 1500)
        // The move ends only when the current map move has been accepted, so a ready signal from
        // an earlier load is ignored.
        if (sahip != null && sahip == webH && haritaKabul != 0 && haritaKabul == haritaBekle) {
          haritaBekleBitir(haritaBekle)
        }
      }
    }

    @JavascriptInterface fun hesapGetir(): String =
      getSharedPreferences("evtarix", Context.MODE_PRIVATE).getString("hesap", "") ?: ""

    @JavascriptInterface fun hesapSakla(json: String) {
      // Stores at most 4000 characters. commit writes synchronously, before the method returns.
      getSharedPreferences("evtarix", Context.MODE_PRIVATE).edit().putString("hesap", json.take(4000)).commit()
    }

    @JavascriptInterface fun klavyeBildirir(): Boolean = true

    /**
     * Asking for insets again re-runs the root listener, which recomputes the bottom padding.
     */
    @JavascriptInterface fun klavyeUstAc(acik: Boolean) {
      runOnUiThread {
        if (klavyeUstte != acik) {
          klavyeUstte = acik
          window.decorView.requestApplyInsets()
        }
      }
    }

    @JavascriptInterface fun muzikArka(a: Boolean) {
      // The wish is always saved. While voice is connected the music does not start; sesOlayGonder
      // and onResume start it later.
      runOnUiThread { arkaIstek = a
        if (a && EvtarixSes.bagliMi) return@runOnUiThread
        if (a) arkaCal()
        else arkaCalar?.let { if (it.isPlaying) it.pause() }
      }
    }

    /**
     * Reads the first clip item as text, cut to 200 characters. Any failure returns "".
     */
    @JavascriptInterface fun panodanOku(): String = try {
      val klip = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
      if (klip != null && klip.itemCount > 0) {
        (klip.getItemAt(0).coerceToText(this@MainActivity)?.toString() ?: "").take(200)
      } else ""
    } catch (e: Exception) { "" }

    @JavascriptInterface fun panoyaYaz(metin: String): Boolean = try {
      (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("Oyun", metin.take(200)))
      runOnUiThread {
        tamEkran()
        // Full-screen mode is applied again now and 600 ms later.
        isci.postDelayed({ tamEkran() }, 600)
      }
      true
    } catch (e: Exception) { false }

    @JavascriptInterface fun pgsBasarim(id: String) {
      runOnUiThread {
        try { PlayGames.getAchievementsClient(this@MainActivity).unlock(id) } catch (e: Exception) {}
      }
    }

    @JavascriptInterface fun pgsSkor(tablo: String, d: Double) {
      runOnUiThread {
        // toLong drops the fraction, so a score of 12.9 is sent as 12.
        try { PlayGames.getLeaderboardsClient(this@MainActivity).submitScore(tablo, d.toLong()) } catch (e: Exception) {}
      }
    }

    @JavascriptInterface fun satinAl(urun: String, hesap: String) {
      // Only product ids elmas_e1 through elmas_e6 get through.
      if (!Regex("^elmas_e[1-6]$").matches(urun)) return
      runOnUiThread {
        faturaHazir { c ->
          val istek = QueryProductDetailsParams.newBuilder().setProductList(listOf(
            QueryProductDetailsParams.Product.newBuilder().setProductId(urun)
              .setProductType(BillingClient.ProductType.INAPP).build())).build()
          c.queryProductDetailsAsync(istek) { r, sonuc ->
            val d = sonuc.productDetailsList.firstOrNull()
            if (r.responseCode == BillingClient.BillingResponseCode.OK && d != null) {
              runOnUiThread {
                val urunParam = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).build()
                // hesap kimliginin yalniz rakamlari (en cok 20) Play'e gider
                val hesapNo = hesap.filter { it.isDigit() }.take(20)
                val akis = BillingFlowParams.newBuilder()
                  .setProductDetailsParamsList(listOf(urunParam))
                  .setObfuscatedAccountId(hesapNo)
                  .build()
                val pencere = c.launchBillingFlow(this@MainActivity, akis)
                if (pencere.responseCode != BillingClient.BillingResponseCode.OK) {
                  satinHata("pencere:${pencere.responseCode}")
                }
              }
            } else {
              // For example, "urun:0:yok" means the query succeeded but returned no product
              // details.
              satinHata("urun:${r.responseCode}" + (if (d == null) ":yok" else ""))
            }
          }
        }
      }
    }

    @JavascriptInterface fun satinBekleyen() {
      runOnUiThread {
        faturaHazir { c ->
          c.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { _, liste ->
            for (a in liste) satinBildir(a)
          }
        }
      }
    }

    @JavascriptInterface fun satinTuket(jeton: String) {
      // Tokens of 20 to 2000 characters, inclusive, are consumed. The consume result is ignored.
      if (jeton.length in 20..2000) {
        runOnUiThread {
          faturaHazir { c ->
            c.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(jeton).build()) { _, _ -> }
          }
        }
      }
    }

    @JavascriptInterface fun sesCik() { runOnUiThread { EvtarixSes.cik(this@MainActivity) } }

    /**
     * Runs directly on the bridge thread, not through runOnUiThread.
     */
    @JavascriptInterface fun sesDurum(): String = EvtarixSes.durumJson()

    @JavascriptInterface fun sesEngel(json: String) {
      runOnUiThread {
        // Invalid JSON gives an empty set. Entries that are not numbers become 0 through optLong,
        // and duplicate entries collapse into one.
        val dizi = try { JSONArray(json) } catch (e: Exception) { JSONArray() }
        EvtarixSes.engel((0 until dizi.length()).map { dizi.optLong(it) }.toSet())
      }
    }

    @JavascriptInterface fun sesGir(url: String, token: String) {
      runOnUiThread {
        if (url.startsWith("wss://")) {
          arkaCalar?.let { if (it.isPlaying) it.pause() }
          EvtarixSes.gir(this@MainActivity, url, token)
        }
      }
    }

    @JavascriptInterface fun sesHoparlor(acik: Boolean) { runOnUiThread { EvtarixSes.hoparlor(acik) } }

    @JavascriptInterface fun sesMik(acik: Boolean) { runOnUiThread { EvtarixSes.mikrofon(acik) } }

    @JavascriptInterface fun sesMikIzni(): Boolean =
      checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED

    @JavascriptInterface fun sesMikIzniIste() {
      runOnUiThread { requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), SES_IZIN) }
    }

    @JavascriptInterface fun sesRol(acik: Boolean) { runOnUiThread { EvtarixSes.rol(this@MainActivity, acik) } }

    @JavascriptInterface fun siteGuncelle() {
      // The progress codes are -2 when install permission is missing (the settings screen is
      // opened), -1 when the download fails or the APK check fails, and 0 to 100 for percent.
      val ilerleme: (Int) -> Unit = { p ->
        runOnUiThread {
          webG?.evaluateJavascript("window.tzGuncelIlerleme && window.tzGuncelIlerleme($p)", null)
        }
      }
      if (!packageManager.canRequestPackageInstalls()) {
        runOnUiThread {
          try {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
          } catch (e: Exception) {}
        }
        ilerleme(-2)
        return
      }
      // Download and check run on their own thread. The time query parameter makes each request
      // URL unique.
      Thread {
        try {
          val klasor = File(cacheDir, "guncel")
          klasor.mkdirs()
          val dosya = File(klasor, "oyun.apk")
          val baglanti = URL("https://oyun.example/deneme.apk?t=${System.currentTimeMillis()}")
            .openConnection() as HttpURLConnection
          baglanti.connectTimeout = 15000
          baglanti.readTimeout = 30000
          // With an unknown length (-1), no percent is sent until the final 100.
          val toplam = baglanti.contentLengthLong
          baglanti.inputStream.use { giris ->
            FileOutputStream(dosya).use { cikis ->
              val tampon = ByteArray(65536)
              var yazilan = 0L
              var son = -1
              while (true) {
                val n = giris.read(tampon)
                // read returns -1 at the end of the stream. A 0 also ends the loop.
                if (n <= 0) break
                cikis.write(tampon, 0, n)
                yazilan += n
                if (toplam > 0) {
                  // Sent only when the value changes. For example, 1,000,000 of 2,000,000 bytes
                  // gives 50.
                  val yuzde = (100 * yazilan / toplam).toInt()
                  if (yuzde != son) { ilerleme(yuzde); son = yuzde }
                }
              }
            }
          }
          // An APK whose package or signature does not match is deleted and reported as -1.
          if (!apkBizim(dosya)) {
            dosya.delete()
            ilerleme(-1)
          } else {
            // The installer receives a FileProvider URI with a read grant, after the update time
            // is saved under "guncelleme".
            val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", dosya)
            Bildirimler.tercih(this@MainActivity).edit()
              .putLong("guncelleme", System.currentTimeMillis()).apply()
            runOnUiThread {
              startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
            ilerleme(100)
          }
        } catch (e: Exception) {
          ilerleme(-1)
        }
      }.start()
    }

    @JavascriptInterface fun siteMi(): Boolean = true

    @JavascriptInterface fun telBildirim(acik: Boolean) {
      runOnUiThread {
        Bildirimler.ayarla(applicationContext, acik)
        // Turning notifications on also asks for the permission on API 33+ when it is not granted.
        if (acik) izinIste()
      }
    }

    @JavascriptInterface fun telBildirimAcik(): Boolean = Bildirimler.acik(applicationContext)

    @JavascriptInterface fun titret() {
      runOnUiThread { window.decorView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) }
    }

    @JavascriptInterface fun yon(yatay: Boolean) {
      runOnUiThread {
        // Landscape follows the sensor; portrait is fixed. Full-screen mode is applied again after
        // the change.
        requestedOrientation = if (yatay) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
          else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        tamEkran()
      }
    }

    @Suppress("DEPRECATION")
    @JavascriptInterface fun yukleyen(): String = try {
      // Returns the installer package name, or "" when it is unknown or the lookup fails.
      packageManager.getInstallerPackageName(packageName) ?: ""
    } catch (e: Exception) { "" }

    @Throws(JSONException::class)
    @JavascriptInterface fun zamanla(json: String) {
      if (json.length < 20000) Bildirimler.zamanla(applicationContext, json)
    }
  }
}
