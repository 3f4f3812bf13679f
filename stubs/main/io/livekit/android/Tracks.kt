// Stand-in for the LiveKit Android SDK's tracks (see LiveKit.kt).
package io.livekit.android.room.track

/**
 * Tracks carry no media here, and RemoteAudioTrack.setVolume only records the value in
 * appliedVolume.
 */
open class Track

class RemoteAudioTrack : Track() {
  var appliedVolume = 1.0
    private set

  fun setVolume(volume: Double) { appliedVolume = volume }
}

data class LocalAudioTrackOptions(
  val echoCancellation: Boolean = true,
  val noiseSuppression: Boolean = true,
  val autoGainControl: Boolean = true,
  val typingNoiseDetection: Boolean = true,
  val highPassFilter: Boolean = false,
)
