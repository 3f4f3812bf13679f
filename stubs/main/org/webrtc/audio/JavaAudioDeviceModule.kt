// Stand-in for WebRTC's audio device module builder, which the LiveKit stand-in hands to the
// customizer; it only keeps the settings it is given.
package org.webrtc.audio

class JavaAudioDeviceModule {
  class Builder {
    var hardwareAcousticEchoCanceler = true
    var hardwareNoiseSuppressor = true
    fun setUseHardwareAcousticEchoCanceler(on: Boolean) = apply { hardwareAcousticEchoCanceler = on }
    fun setUseHardwareNoiseSuppressor(on: Boolean) = apply { hardwareNoiseSuppressor = on }
  }
}
