// Stand-in for the LiveKit Android SDK's room, participants, tracks and events (see LiveKit.kt).
// No media server is reached: connect accepts a ws(s) URL with a non-empty token, and the
// server* members let a test act as the server (participants, active speakers, removal).
package io.livekit.android.room

import android.content.Context
import io.livekit.android.RoomOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import kotlinx.coroutines.flow.MutableSharedFlow

class Room(private val context: Context, val options: RoomOptions) {
  enum class State { CONNECTING, CONNECTED, DISCONNECTED }

  var state = State.DISCONNECTED
    private set
  private val akis = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
  val events = EventListenable<RoomEvent>(akis)
  val remoteParticipants = LinkedHashMap<Participant.Identity, RemoteParticipant>()
  val localParticipant = LocalParticipant(context)

  suspend fun connect(url: String, token: String) {
    require(url.startsWith("wss://") || url.startsWith("ws://")) { "not a websocket url: $url" }
    state = State.CONNECTING
    if (token.isEmpty()) {
      state = State.DISCONNECTED
      throw IllegalStateException("token refused")
    }
    state = State.CONNECTED
    akis.tryEmit(RoomEvent.Connected(this))
  }

  fun disconnect() = kapan(DisconnectReason.CLIENT_INITIATED)

  fun release() {
    state = State.DISCONNECTED
    remoteParticipants.clear()
  }

  private fun kapan(reason: DisconnectReason) {
    if (state == State.DISCONNECTED) return
    state = State.DISCONNECTED
    akis.tryEmit(RoomEvent.Disconnected(this, reason))
  }

  // The server's side, for tests.
  fun serverAddParticipant(identity: String): RemoteAudioTrack {
    val track = RemoteAudioTrack()
    val p = RemoteParticipant(Participant.Identity(identity), listOf(identity to track))
    remoteParticipants[p.identity!!] = p
    akis.tryEmit(RoomEvent.TrackSubscribed(this, track, p))
    return track
  }

  fun serverSetActiveSpeakers(vararg identities: String) {
    akis.tryEmit(RoomEvent.ActiveSpeakersChanged(this, identities.map { Participant(Participant.Identity(it)) }))
  }

  fun serverRemoveLocalParticipant() = kapan(DisconnectReason.PARTICIPANT_REMOVED)
}
