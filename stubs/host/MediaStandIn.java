// Stand-in for the media decoder: a raw WAV resource gets media info with the duration that its
// header gives, and MediaPlayer.create posts the prepared event as a device does, so the sound
// plays and its completion listener fires.
package host;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class MediaStandIn extends ShadowMediaPlayer {
    @Implementation
    protected static MediaPlayer create(Context context, int resid) {
        DataSource source = DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + resid);
        try (InputStream in = context.getResources().openRawResource(resid)) {
            addMediaInfo(source, new MediaInfo(wavMillis(in), 0));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        MediaPlayer player = ShadowMediaPlayer.create(context, resid);
        if (player != null) {
            ShadowMediaPlayer shadow = Shadow.extract(player);
            new Handler(Looper.getMainLooper()).post(shadow::invokePreparedListener);
        }
        return player;
    }

    /** The length in milliseconds of a RIFF WAV: its data chunk's size over the byte rate. */
    static int wavMillis(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] tag = new byte[4];
        in.readFully(tag);
        if (!new String(tag, "US-ASCII").equals("RIFF")) throw new IOException("not a WAV");
        in.skipBytes(8);
        long byteRate = 0;
        while (true) {
            in.readFully(tag);
            int size = Integer.reverseBytes(in.readInt());
            String id = new String(tag, "US-ASCII");
            if (id.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                in.skipBytes(size - 12);
            } else if (id.equals("data")) {
                if (byteRate == 0) throw new IOException("no fmt chunk");
                return (int) ((size & 0xffffffffL) * 1000 / byteRate);
            } else {
                in.skipBytes(size + (size & 1));
            }
        }
    }
}
