// Stand-in for the audio device: an AudioTrack takes the written frames, and its timestamp and
// playback head report them played as real time passes from the first write.
package host;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioDeviceStandIn extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long framesWritten;
    private long firstWriteNanos = -1;

    @Implementation
    protected synchronized int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        if (firstWriteNanos < 0) firstWriteNanos = System.nanoTime();
        framesWritten += size;
        return size;
    }

    private synchronized long played(long nanos) {
        if (firstWriteNanos < 0) return 0;
        return Math.min(framesWritten, (nanos - firstWriteNanos) * track.getSampleRate() / 1_000_000_000L);
    }

    @Implementation
    protected int native_get_timestamp(long[] positionAndNanos) {
        long now = System.nanoTime();
        positionAndNanos[0] = played(now);
        positionAndNanos[1] = now;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) played(System.nanoTime());
    }
}
