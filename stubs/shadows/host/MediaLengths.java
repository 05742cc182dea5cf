// Host stand-in (Robolectric only): the length the phone's media player finds in what it is given.
// Robolectric's player has to be told each source's length. This tells it that of a file the muxer
// wrote (ShadowMediaFiles: its longest track, from its samples' times) or of a PCM WAV file
// (ShadowMediaSamples: from its header), and one second for a source neither can read. install()
// puts it behind every MediaPlayer of the test (Robolectric clears it after each one).
package host;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

public class MediaLengths {
    private static final int UNREAD_MS = 1000;

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(MediaLengths::info);
    }

    /** What the player finds in source: its length, ready at once. */
    public static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        List<ShadowMediaFiles.Track> tracks = ShadowMediaSamples.tracks(path);
        long durationUs = -1;
        for (ShadowMediaFiles.Track track : tracks != null ? tracks : Collections.<ShadowMediaFiles.Track>emptyList()) {
            durationUs = Math.max(durationUs, track.format.getLong(MediaFormat.KEY_DURATION));
        }
        return new ShadowMediaPlayer.MediaInfo(durationUs < 0 ? UNREAD_MS : (int) (durationUs / 1000), 0);
    }
}
