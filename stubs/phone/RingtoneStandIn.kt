/*
 * Stand-in for the phone's ringtone player, which Robolectric cannot play: it only remembers
 * whether the sound is playing, so that the phone stand-in can tell when the alarm starts and stops.
 */
package phone

import android.media.Ringtone
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Ringtone::class)
class RingtoneStandIn {
    // The phone's alarm sound always opens
    @Implementation
    fun createLocalMediaPlayer() = true

    @Implementation
    fun play() {
        playing = true
    }

    @Implementation
    fun stop() {
        playing = false
    }

    @Implementation
    fun isPlaying() = playing

    companion object {
        @JvmStatic
        var playing = false
    }
}
