// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android): the real one needs WebRTC's
// native libraries and a LiveKit media server, neither of which runs here. Called members only.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrackOptions
import org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
  fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room {
    overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(JavaAudioDeviceModule.Builder())
    return Room(appContext, options)
  }
}

data class RoomOptions(val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null)

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

data class AudioOptions(val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null)
