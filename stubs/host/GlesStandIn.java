// Stand-in for the GPU's buffer mapping: glMapBufferRange gives a direct buffer of the asked
// length, so the music mix reads back silence.
package host;

import android.opengl.GLES30;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES30.class)
public class GlesStandIn {
    @Implementation
    protected static Buffer glMapBufferRange(int target, int offset, int length, int access) {
        return ByteBuffer.allocateDirect(length);
    }
}
