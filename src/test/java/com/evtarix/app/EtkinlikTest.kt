/*
 * Sets up the activity tests: before each test the once hook runs, then MainActivity is built and
 * kept as k and a. The helpers act as the page would. They reach the "EvtarixApp" bridge of a
 * WebView, read the last script the activity evaluated, answer its pending callback, drive
 * navigation through the WebViewClient and find the loading screen.
 */
package com.evtarix.app

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts MainActivity and reaches its bridge the way a page does. */
abstract class EtkinlikTest {
  lateinit var k: ActivityController<MainActivity>
  lateinit var a: MainActivity
  val ASET = "https://appassets.androidplatform.net/harita/"

  open fun once() {}

  @Before fun baslat() {
    once()
    k = Robolectric.buildActivity(MainActivity::class.java).setup()
    a = k.get()
  }

  fun kopru(w: WebView? = a.webA) = shadowOf(w).getJavascriptInterface("EvtarixApp") as MainActivity.Kopru
  fun js(w: WebView? = a.webA): String? = shadowOf(w).lastEvaluatedJavascript
  /**
   * Answers only the latest evaluateJavascript callback; earlier ones stay unanswered.
   */
  fun cevapla(w: WebView?, deger: String) = shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue(deger)
  /**
   * Advances the main looper's clock by ms and runs what falls due; 0 runs only what is due now.
   */
  fun bekle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Waits (up to 10 s) for work on other threads to hand the page a script that contains [parca]. */
  fun jsBekle(parca: String): String? {
    // 200 rounds of 50 ms sleep give the 10 s. The last script is returned even when it never
    // matched.
    for (i in 0 until 200) { bekle(); if (js()?.contains(parca) == true) break; Thread.sleep(50) }
    return js()
  }

  fun git(w: WebView?, url: String): Boolean = shadowOf(w).webViewClient.shouldOverrideUrlLoading(w!!, object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  })

  fun perde(): YuklemePerdesi {
    val kok = (a.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup
    // The loading screen must be a direct child of the content root; single() throws if there is
    // none or more than one.
    return (0 until kok.childCount).map { kok.getChildAt(it) }.filterIsInstance<YuklemePerdesi>().single()
  }

  fun perdeYazi(): String {
    fun bul(v: View): android.widget.TextView? = v as? android.widget.TextView
      ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { bul(g.getChildAt(it)) } }
    return bul(perde())!!.text.toString()
  }
}
