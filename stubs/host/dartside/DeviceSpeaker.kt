// Stand-in for the device's speaker, on top of Robolectric's AudioTrack shadow (the Android host):
// it takes the 16-bit samples a static track is given, plays them at the gain it is set to, and a
// playing track reaches its notification marker after the marker's frames have played in real time.
package dartside

import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class DeviceSpeaker : ShadowAudioTrack() {
    @field:RealObject
    private lateinit var track: AudioTrack
    private var listener: AudioTrack.OnPlaybackPositionUpdateListener? = null
    private var marker = 0

    @Suppress("FunctionName", "UNUSED_PARAMETER")
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean) =
        sizeInShorts

    /** The gain the track plays at. */
    var volume = 1f
        private set

    @Implementation
    protected fun setVolume(gain: Float): Int {
        volume = gain.coerceIn(0f, AudioTrack.getMaxVolume())
        return AudioTrack.SUCCESS
    }

    @Suppress("FunctionName")
    @Implementation
    protected fun native_set_marker_pos(marker: Int): Int {
        this.marker = marker
        return AudioTrack.SUCCESS
    }

    @Suppress("UNUSED_PARAMETER")
    @Implementation
    protected fun setPlaybackPositionUpdateListener(listener: AudioTrack.OnPlaybackPositionUpdateListener?, handler: Handler?) {
        this.listener = listener
    }

    @Implementation
    override fun play() {
        super.play()
        val listener = listener ?: return
        Handler(Looper.getMainLooper()).postDelayed({
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) listener.onMarkerReached(track)
        }, marker * 1000L / track.sampleRate)
    }
}
