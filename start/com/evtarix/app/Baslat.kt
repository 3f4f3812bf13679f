// The app's start under Robolectric (README): launches MainActivity, prints the URL its first
// WebView loads and what is on screen. Run by `mvn -q test -Dtest=Baslat -Dsurefire.failIfNoSpecifiedTests=false`.
package com.evtarix.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Baslat {
  @Test fun baslat() {
    val etkinlik = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("yukleniyor: " + shadowOf(etkinlik.webA).lastLoadedUrl)
    fun yaz(v: View, girinti: String) {
      if (v.visibility != View.VISIBLE) return
      val ek = when (v) { is WebView -> " " + v.url; is android.widget.TextView -> " \"" + v.text + "\""; else -> "" }
      println(girinti + v.javaClass.simpleName + ek)
      if (v is ViewGroup) for (i in 0 until v.childCount) yaz(v.getChildAt(i), "$girinti  ")
    }
    yaz(etkinlik.window.decorView.findViewById(android.R.id.content), "")
  }
}
