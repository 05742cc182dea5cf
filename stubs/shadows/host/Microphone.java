// Host stand-in (Robolectric only): the phone's microphone in a quiet room. Robolectric's
// AudioRecord answers every read at once; a real one blocks until that much sound has been heard.
// This one gives silence at the record's rate, from its first read on. install() puts it behind
// every AudioRecord of the test (Robolectric clears it after each one).
package host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final long bytesPerSecond;
    private long start = -1;
    private long heard = 0;

    private Microphone(AudioRecord record) {
        bytesPerSecond = record.getSampleRate() * record.getChannelCount() * 2L;
    }

    public static void install() {
        ShadowAudioRecord.setSourceProvider(Microphone::new);
    }

    @Override
    public synchronized int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        long now = System.nanoTime();
        if (start < 0) {
            start = now;
        }
        heard += sizeInBytes;
        long wait = (start + heard * 1000000000L / bytesPerSecond - now) / 1000000L;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        buffer.put(new byte[sizeInBytes]);
        return sizeInBytes;
    }
}
