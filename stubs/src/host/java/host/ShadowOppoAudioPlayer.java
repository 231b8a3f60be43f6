/*
 * Replaces OppoAudioPlayer's native methods under Robolectric. Prepare opens the file and reports
 * its format. Start and pause set a flag that gates 1024-frame reads in nativeGetPcmData. Seek
 * reopens the file at the target frame. Events reach the player through its static
 * postEventFromNative.
 */
package host;

import com.coloros.musiclink.OppoAudioPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the maker's native audio decoder behind OppoAudioPlayer's native methods (two
 * native libraries that cannot be had). A Robolectric shadow: it skips the static block that
 * loads the libraries and decodes PCM WAV files with the JDK's javax.sound.sampled into 16-bit
 * PCM chunks stamped in microseconds. Events go through postEventFromNative: 0 error (any other
 * format), 3 seek done, 4 play complete.
 */
@Implements(OppoAudioPlayer.class)
public class ShadowOppoAudioPlayer {
    private static final int CHUNK_FRAMES = 1024;

    private Object reference;
    private String path;
    private AudioInputStream stream;
    private AudioFormat format;
    private long durationMs;
    private long frame;
    private boolean started;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void nativeSetup(Object reference) {
        this.reference = reference;
    }

    @Implementation
    protected void nativeSetDataSource(String url) {
        path = url;
    }

    @Implementation
    protected OppoAudioPlayer.AudioInfo nativePrepare() {
        synchronized (this) {
            try {
                open(0);
                return new OppoAudioPlayer.AudioInfo((int) format.getSampleRate(), format.getChannels(),
                        format.getSampleSizeInBits() / 8, durationMs);
            } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
                close();
            }
        }
        post(OppoAudioPlayer.PlaybackListener.PLAYBACK_INFO_ERROR);
        return null;
    }

    @Implementation
    protected int nativeGetDuration() {
        return (int) durationMs;
    }

    @Implementation
    protected synchronized void nativeStart() {
        started = true;
    }

    @Implementation
    protected synchronized void nativePause() {
        started = false;
    }

    @Implementation
    protected OppoAudioPlayer.PcmData nativeGetPcmData() {
        int event;
        synchronized (this) {
            if (stream == null || !started) {
                return null;
            }
            int frameSize = format.getFrameSize();
            byte[] pcm = new byte[CHUNK_FRAMES * frameSize];
            try {
                int length = 0;
                for (int n; length < pcm.length && (n = stream.read(pcm, length, pcm.length - length)) > 0; ) {
                    length += n;
                }
                length -= length % frameSize;
                if (length > 0) {
                    long timestampUs = frame * 1_000_000L / (long) format.getSampleRate();
                    frame += length / frameSize;
                    return new OppoAudioPlayer.PcmData(ByteBuffer.wrap(pcm, 0, length), timestampUs);
                }
                event = OppoAudioPlayer.PlaybackListener.PLAYBACK_INFO_PLAY_COMPLETED;
            } catch (IOException e) {
                event = OppoAudioPlayer.PlaybackListener.PLAYBACK_INFO_ERROR;
            }
            started = false;
        }
        post(event);
        return null;
    }

    @Implementation
    protected void nativeSeekTo(long offset) {
        int event = OppoAudioPlayer.PlaybackListener.PLAYBACK_INFO_SEEK_COMPLETED;
        synchronized (this) {
            if (stream == null) {
                return;
            }
            try {
                close();
                open(Math.max(0, offset) * (long) format.getSampleRate() / 1000);
            } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
                event = OppoAudioPlayer.PlaybackListener.PLAYBACK_INFO_ERROR;
            }
        }
        post(event);
    }

    @Implementation
    protected synchronized void nativeRelease() {
        close();
    }

    /** Opens the file as 16-bit little-endian PCM and skips to {@code startFrame}. */
    private void open(long startFrame) throws IOException, UnsupportedAudioFileException {
        AudioInputStream source = AudioSystem.getAudioInputStream(new File(path));
        AudioFormat in = source.getFormat();
        if (!AudioFormat.Encoding.PCM_SIGNED.equals(in.getEncoding())
                && !AudioFormat.Encoding.PCM_UNSIGNED.equals(in.getEncoding())) {
            source.close();
            throw new UnsupportedAudioFileException("not PCM: " + in.getEncoding());
        }
        format = new AudioFormat(in.getSampleRate(), 16, in.getChannels(), true, false);
        stream = AudioSystem.getAudioInputStream(format, source);
        durationMs = source.getFrameLength() * 1000 / (long) in.getFrameRate();
        long skip = startFrame * format.getFrameSize();
        while (skip > 0) {
            long n = stream.skip(skip);
            if (n <= 0) {
                break;
            }
            skip -= n;
        }
        frame = startFrame;
    }

    private void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
    }

    private void post(int what) {
        ReflectionHelpers.callStaticMethod(OppoAudioPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, reference), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
    }
}
