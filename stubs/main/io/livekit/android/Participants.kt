// Stand-in for the LiveKit Android SDK's participants (see LiveKit.kt).
package io.livekit.android.room.participant

import android.content.Context
import android.content.pm.PackageManager
import io.livekit.android.room.track.Track

open class Participant(val identity: Identity?) {
  @JvmInline value class Identity(val value: String)
}

class RemoteParticipant(identity: Identity, val audioTrackPublications: List<Pair<String, Track?>>) : Participant(identity)

class LocalParticipant(private val context: Context) : Participant(null) {
  var isMicrophoneEnabled = false
    private set

  // Capturing needs the RECORD_AUDIO permission, as on a device.
  suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
    if (enabled && context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("RECORD_AUDIO not granted")
    }
    isMicrophoneEnabled = enabled
    return true
  }
}
