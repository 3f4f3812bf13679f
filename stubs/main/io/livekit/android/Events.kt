// Stand-in for the LiveKit Android SDK's room events (see LiveKit.kt).
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val flow: SharedFlow<T>)

suspend fun <T> EventListenable<T>.collect(collector: suspend (T) -> Unit) {
  flow.collect { collector(it) }
}

/**
 * Only three reasons here, while the LiveKit SDK's enum has more, such as DUPLICATE_IDENTITY and
 * ROOM_DELETED.
 */
enum class DisconnectReason { CLIENT_INITIATED, PARTICIPANT_REMOVED, SERVER_SHUTDOWN }

sealed class RoomEvent(val room: Room) {
  class Connected(room: Room) : RoomEvent(room)
  class Reconnecting(room: Room) : RoomEvent(room)
  class Reconnected(room: Room) : RoomEvent(room)
  class Disconnected(room: Room, val reason: DisconnectReason) : RoomEvent(room)
  class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
  class TrackSubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
}
