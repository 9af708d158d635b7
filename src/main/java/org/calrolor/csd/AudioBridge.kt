package org.calrolor.csd

import android.webkit.JavascriptInterface

/**
 * Ponte `CSDAudio` da página: o vigia de áudio injectado chama `CSDAudio.onPlay(título)` e
 * `CSDAudio.onPause()`, e a ponte passa-os ao Listener.
 */
class AudioBridge(private val listener: Listener) {

    interface Listener {
        fun onAudioPlaying(title: String)
        fun onAudioPaused()
    }

    @JavascriptInterface
    fun onPlay(title: String?) = listener.onAudioPlaying(title ?: "")

    @JavascriptInterface
    fun onPause() = listener.onAudioPaused()
}
