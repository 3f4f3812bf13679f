/*
 * Shows a bottom-centred loading overlay: a dark rounded card holds a localized title with cycling
 * dots above a gold track in which a bright segment sweeps endlessly. goster fades the overlay in,
 * brings it to the front, restarts the dot loop and starts the sweep animator. gizle stops the dot
 * loop and fades the overlay out; only when the fade finishes does it hide the view and cancel the
 * animators. The overlay swallows taps, and when shown with dokununcaKapat true, a tap more than 3
 * seconds after it appeared calls kapatIstek.
 */
package com.evtarix.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

// Altın şeritli yükleme perdesi.
// goster(dokununcaKapat): true ise açıldıktan 3 sn sonra dokunuş kapatIstek'i çağırır.
class YuklemePerdesi(ctx: Context, private val dil: () -> String) : FrameLayout(ctx) {

    /**
     * Screen density multiplies every dp value below into pixels.
     */
    private val d = ctx.resources.displayMetrics.density
    private val yazi: TextView
    private val animler = ArrayList<ValueAnimator>()
    var dokununcaKapat = false
    var kapatIstek: (() -> Unit)? = null
    /**
     * Set only on a hidden-to-visible change, so repeated goster calls do not restart the 3-second
     * tap delay.
     */
    private var acikZaman = 0L
    private var nokta = 0
    private val noktaIs = object : Runnable {
        override fun run() {
            // "Yükleniyor" → "." .. ".." .. "..."; kalan yer boşlukla doldurulur.
            nokta = (nokta + 1) % 4
            // The figure spaces pad the unused dot slots to keep the width steady; with nokta 1
            // and English this shows "Loading." plus two figure spaces, and after "..." it wraps
            // back to no dots.
            yazi.text = baslik() + ".".repeat(nokta) + "\u2007".repeat(3 - nokta)
            // Re-posts itself every 420 ms until goster or gizle removes it with removeCallbacks.
            postDelayed(this, 420)
        }
    }

    /**
     * Re-read on each call, so a language change shows up on the next tick; unknown codes fall
     * back to Turkish.
     */
    private fun baslik(): String = when (dil()) {
        "en" -> "Loading"
        "ru" -> "Загрузка"
        "zh" -> "加载中"
        "hi" -> "लोड हो रहा है"
        "es" -> "Cargando"
        "fr" -> "Chargement"
        "de" -> "Wird geladen"
        "ar" -> "جارٍ التحميل"
        "pt" -> "Carregando"
        "ja" -> "読み込み中"
        "it" -> "Caricamento"
        "zt" -> "載入中"
        "pl" -> "Ładowanie"
        "ko" -> "불러오는 중"
        "id" -> "Memuat"
        "vi" -> "Đang tải"
        "nl" -> "Laden"
        "sv" -> "Laddar"
        "th" -> "กำลังโหลด"
        "uk" -> "Завантаження"
        "ms" -> "Memuatkan"
        "tl" -> "Naglo-load"
        else -> "Yükleniyor"
    }

    init {
        visibility = GONE
        // Being clickable makes the overlay consume touches meant for the views beneath it while
        // it is visible.
        isClickable = true
        isFocusable = false
        setBackgroundColor(Color.TRANSPARENT)
        setOnClickListener {
            if (dokununcaKapat && System.currentTimeMillis() - acikZaman > 3000) kapatIstek?.invoke()
        }

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val pad = (6 * d).toInt(); val padH = pad * 3
            setPadding(padH, pad, padH, pad + pad / 2)
            background = GradientDrawable().apply {
                cornerRadius = 10 * d
                setColor(Color.argb(190, 8, 16, 38))
                setStroke((1.2f * d).toInt(), Color.argb(200, 201, 162, 74))
            }
        }
        yazi = TextView(ctx).apply {
            setTextColor(Color.rgb(255, 224, 138))
            textSize = 14f
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
            setShadowLayer(5 * d, 0f, 2 * d, Color.argb(230, 0, 0, 0))
            gravity = Gravity.CENTER
        }
        card.addView(yazi, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))

        // Altın şerit ilerlemesi
        val barW = (170 * d).toInt(); val barH = (5 * d).toInt()
        val yuva = FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                cornerRadius = barH / 2f; setColor(Color.argb(170, 0, 0, 0))
                setStroke((1.5f * d).toInt(), Color.rgb(201, 162, 74))
            }
            // Clipping to the rounded background keeps the moving segment inside the track's ends.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        val ic = View(ctx).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                    Color.rgb(201, 150, 46), Color.rgb(255, 224, 138), Color.rgb(201, 150, 46))).apply {
                cornerRadius = barH / 2f
            }
        }
        // The segment is one third of the track's width.
        yuva.addView(ic, FrameLayout.LayoutParams(barW / 3, FrameLayout.LayoutParams.MATCH_PARENT))
        card.addView(yuva, LinearLayout.LayoutParams(barW, barH).apply {
            topMargin = (6 * d).toInt()
        })
        // The segment starts fully left of the track and ends fully right of it; at density 2,
        // barW is 340, so a 113 px segment moves from about -113 to 340.
        val animator = ObjectAnimator.ofFloat(ic, "translationX", -barW / 3f, barW.toFloat())
        animator.duration = 1300
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animler += animator

        addView(card, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            // Lifts the card above the bottom edge by the bar width, which is 170 dp.
            bottomMargin = barW
        })
        yazi.text = baslik()
    }

    fun goster(dokununcaKapat: Boolean) {
        this.dokununcaKapat = dokununcaKapat
        // Cancelling a running fade-out also drops its end action, so it will not hide the overlay
        // just after it is shown.
        animate().cancel()
        // During a fade-out the view is still VISIBLE, so this branch only snaps alpha back to 1.
        if (visibility != VISIBLE) {
            alpha = 0f; visibility = VISIBLE
            acikZaman = System.currentTimeMillis()
            animate().alpha(1f).setDuration(160).start()
        } else alpha = 1f
        bringToFront()
        yazi.text = baslik()
        // Removing first keeps repeated calls from running two dot loops at once.
        removeCallbacks(noktaIs); post(noktaIs)
        // The isStarted check stops a running sweep from being restarted from its beginning.
        for (animator in animler) if (!animator.isStarted) animator.start()
    }

    fun gizle() {
        if (visibility != VISIBLE) return
        removeCallbacks(noktaIs)
        animate().cancel()
        animate().alpha(0f).setDuration(220).withEndAction {
            visibility = GONE
            for (animator in animler) animator.cancel()
        }.start()
    }
}
