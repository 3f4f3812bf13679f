/*
 * Keeps one LiveKit voice room for the app and turns simple calls (join, leave, role, microphone,
 * speaker, block list) into room actions on a main-thread scope. Joining, leaving and applying the
 * microphone run under one mutex, so a new room is only built after the old one is torn down. Room
 * events feed back through a per-room collector that updates the connection state string, emits
 * JSON messages to `dinleyici`, and keeps `SesOdaHizmeti` running or stopped to match. The
 * effective microphone state is `konusur && mikAcik`, and each remote audio track's volume comes
 * from `sesAcik` and the `engelli` ids.
 */
package com.evtarix.app

import android.content.Context
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object EvtarixSes {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and `Main.immediate` runs
     * launched work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val kilit = Mutex()

    private var room: Room? = null
    // The current room's event collector; it is cancelled when that room is let go.
    private var olayIs: Job? = null

    /**
     * `konusur` is the speaking role and `mikAcik` is the user's microphone wish; the microphone
     * is only enabled when both are true.
     */
    private var konusur = false
    private var mikAcik = false
    private var sesAcik = true
    private var engelli: Set<Long> = emptySet()
    /**
     * Takes the values "yok", "baglaniyor", "bagli", "koptu" and "atildi".
     */
    private var durum = "yok"

    @Volatile var dinleyici: ((String) -> Unit)? = null

    /**
     * "baglaniyor" counts as connected, so the service and `rol` treat a reconnecting room as
     * live.
     */
    val bagliMi: Boolean get() = durum == "bagli" || durum == "baglaniyor"
    val konusuyorMu: Boolean get() = konusur

    fun gir(context: Context, url: String, token: String) {
        val ctx = context.applicationContext
        scope.launch {
            kilit.withLock {
                // The previous room is disconnected and released before a new one is created, and
                // role and microphone wishes reset with it.
                kapatIc()
                konusur = false
                mikAcik = false
                durumYaz("baglaniyor", ctx)

                val yeniOda = LiveKit.create(
                    ctx,
                    RoomOptions(
                        audioTrackCaptureDefaults = LocalAudioTrackOptions(
                            echoCancellation = true,
                            noiseSuppression = true,
                            autoGainControl = true,
                            typingNoiseDetection = true,
                            highPassFilter = true,
                        )
                    ),
                    LiveKitOverrides(
                        audioOptions = AudioOptions(
                            javaAudioDeviceModuleCustomizer = { builder ->
                                builder.setUseHardwareAcousticEchoCanceler(false)
                                builder.setUseHardwareNoiseSuppressor(false)
                            }
                        )
                    )
                )
                room = yeniOda

                olayIs = scope.launch {
                    yeniOda.events.collect { olay ->
                        // Events of an older room are ignored
                        if (room !== yeniOda) return@collect
                        when (olay) {
                            is RoomEvent.ActiveSpeakersChanged -> {
                                // Identities that do not parse to an account id are dropped, so
                                // "tz42" and "guest" give `{"t":"konusan","ids":[42]}`.
                                val ids = olay.speakers.mapNotNull { hesap(it.identity?.value) }
                                olay("{\"t\":\"konusan\",\"ids\":[" + ids.joinToString(",") + "]}")
                            }
                            is RoomEvent.Connected,
                            is RoomEvent.Reconnected -> {
                                durumYaz("bagli", ctx)
                                // The collector holds no lock, so the microphone is applied in its
                                // own launch instead of suspending event collection.
                                scope.launch { kilit.withLock { mikrofonuUygula() } }
                            }
                            is RoomEvent.Reconnecting -> {
                                durumYaz("baglaniyor", ctx)
                            }
                            is RoomEvent.Disconnected -> {
                                val atildiktan =
                                    olay.reason == DisconnectReason.PARTICIPANT_REMOVED
                                room = null
                                runCatching { yeniOda.release() }
                                olayIs?.cancel()
                                konusur = false
                                mikAcik = false
                                durumYaz(if (atildiktan) "atildi" else "koptu", ctx)
                            }
                            is RoomEvent.TrackSubscribed -> {
                                val sesIzi = olay.track as? RemoteAudioTrack
                                if (sesIzi != null) {
                                    runCatching {
                                        // Tracks subscribed after the last `seviyeleriUygula` get
                                        // their volume here, or they would play at full volume
                                        // despite a block or a muted speaker.
                                        sesIzi.setVolume(seviye(hesap(olay.participant.identity?.value)))
                                    }
                                }
                            }

                            else -> {}
                        }
                    }
                }

                runCatching { yeniOda.connect(url, token) }.fold({
                    // The Connected event may report "bagli" as well; this branch covers a connect
                    // that returns already connected, and does nothing if `gir` or `cik` replaced
                    // the room meanwhile.
                    if (room === yeniOda && yeniOda.state == Room.State.CONNECTED) {
                        durumYaz("bagli", ctx)
                        mikrofonuUygula()
                    }
                }, {
                    // On a failed connect, cleanup happens only if this room is still current, so
                    // it never clears a newer room.
                    if (room === yeniOda) {
                        room = null
                        runCatching {
                            yeniOda.release()
                        }
                        olayIs?.cancel()
                        durumYaz("koptu", ctx)
                    }
                })
            }
        }
    }

    fun cik(context: Context) {
        val ctx = context.applicationContext
        scope.launch {
            kilit.withLock {
                kapatIc()
                durumYaz("yok", ctx)
            }
        }
    }

    fun kapat(context: Context) {
        cik(context)
    }

    fun rol(context: Context, konusur: Boolean) {
        // These setters run on the caller's thread outside the lock. Leaving the speaking role
        // also clears the microphone wish, so becoming a speaker again starts muted.
        this.konusur = konusur
        if (!konusur) {
            mikAcik = false
        }
        if (bagliMi) {
            SesOdaHizmeti.guncelle(context.applicationContext, konusur)
        }
        scope.launch { kilit.withLock { mikrofonuUygula() } }
    }

    fun mikrofon(mikAcik: Boolean) {
        this.mikAcik = mikAcik
        scope.launch { kilit.withLock { mikrofonuUygula() } }
    }

    fun hoparlor(sesAcik: Boolean) {
        this.sesAcik = sesAcik
        seviyeleriUygula()
    }

    fun engel(ids: Set<Long>) {
        engelli = ids
        seviyeleriUygula()
    }

    /**
     * Builds, for example, `{"bag":"bagli","mik":true,"ses":true,"koltuk":false}`.
     */
    fun durumJson(): String =
        "{\"bag\":\"" + durum + "\",\"mik\":" + mikAcik + ",\"ses\":" + sesAcik + ",\"koltuk\":" + konusur + "}"

    private fun seviyeleriUygula() {
        // Any error while setting volumes is swallowed, so one bad track stops the rest of that
        // pass without throwing.
        val oda = room ?: return
        runCatching {
            oda.remoteParticipants.values.forEach { katilimci ->
                val seviye = seviye(hesap(katilimci.identity?.value))
                katilimci.audioTrackPublications.forEach { (_, track) ->
                    (track as? RemoteAudioTrack)?.setVolume(seviye)
                }
            }
        }
    }

    // Tries up to four times to bring the microphone to the wanted state
    private suspend fun mikrofonuUygula() {
        val oda = room ?: return
        if (oda.state != Room.State.CONNECTED) return
        // When `hedef` is false, the first call returns whatever its result. When it is true, up
        // to four attempts are made 500 ms apart, giving about two seconds before "mikHata". The
        // caller's lock stays held through the delays, so `gir` and `cik` wait.
        val hedef = konusur && mikAcik
        repeat(4) {
            if (runCatching { oda.localParticipant.setMicrophoneEnabled(hedef) }
                    .getOrDefault(false) || !hedef
            ) return
            delay(500)
            // Stops retrying once the room changes or the speaking role or microphone wish is
            // withdrawn.
            if (room !== oda || !konusur || !mikAcik) return
        }
        olay("{\"t\":\"mikHata\"}")
    }

    private fun kapatIc() {
        val oda = room
        // Room is cleared and its collector cancelled before disconnecting, so its own Disconnected
        // event does not report "koptu" over the caller's state.
        room = null
        olayIs?.cancel()
        konusur = false
        mikAcik = false
        // Disconnect and release are attempted separately, so a failing disconnect still lets the
        // release run.
        if (oda != null) runCatching { oda.disconnect() }
        if (oda != null) runCatching { oda.release() }
    }

    private fun durumYaz(durum: String, context: Context) {
        this.durum = durum
        olay("{\"t\":\"durum\",\"d\":\"" + durum + "\"}")
        // The foreground service follows the state: it is updated while connecting or connected
        // and stopped for "yok", "koptu" and "atildi".
        if (durum == "bagli" || durum == "baglaniyor") {
            SesOdaHizmeti.guncelle(context, konusur)
        } else {
            SesOdaHizmeti.durdur(context)
        }
    }

    /**
     * `&&` binds tighter than `||`, so a muted speaker silences everyone and a null id is never
     * blocked. With `engelli` = {7}, id 7 gives 0.0 and id 8 gives 1.0.
     */
    private fun seviye(hesapNo: Long?): Double =
            if (!sesAcik || hesapNo != null && hesapNo in engelli) 0.0 else 1.0

    // Participant identities carry the account id after a "tz" prefix
    private fun hesap(kimlik: String?): Long? = kimlik?.removePrefix("tz")?.toLongOrNull()

    /**
     * The listener runs on the calling thread, which is the main thread for calls made from the
     * scope.
     */
    private fun olay(mesaj: String) {
        dinleyici?.invoke(mesaj)
    }
}
