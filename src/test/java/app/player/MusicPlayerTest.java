/*
 * Plays generated WAV files through MusicPlayer and records two things: every byte handed to an
 * AudioTrack, caught by a ShadowAudioTrack listener, and the positions passed to onWrite. A latch
 * released by onComplete lets the test thread wait for playback, which runs off that thread. The
 * tests check the decoded format and duration, byte-exact output from the start and after a seek,
 * and that files it cannot play prepare to null and leave play() without effect.
 */
package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /**
     * Collects the data of every AudioTrack write while the listener is registered, in write
     * order.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final List<Long> writePositions = new ArrayList<>();
    /**
     * Has a count of one, so the first onComplete releases the waiting test.
     */
    private final CountDownLatch complete = new CountDownLatch(1);
    private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener =
            (track, data, format) -> written.write(data, 0, data.length);
    private MusicPlayer player;

    /** Writes a mono 16-bit PCM WAV of {@code frames} frames at 8 kHz and returns its samples. */
    public static byte[] writeWav(File file, int frames) throws Exception {
        // Mono 16-bit means two bytes per frame.
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            // Each frame holds its own index as a little-endian sample. Frame 300 (0x12C) is
            // stored as 0x2C then 0x01. Every frame below 65536 is therefore distinct, and any
            // shifted or dropped bytes show up in the comparison.
            pcm[2 * i] = (byte) i;
            pcm[2 * i + 1] = (byte) (i >> 8);
        }
        file.getParentFile().mkdirs();
        // 8000 Hz, 16 bits, one channel, signed, little-endian, matching the byte layout above.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames),
                AudioFileFormat.Type.WAVE, file);
        // Returns the raw samples without the WAV header, so they can be compared with what
        // reaches the track.
        return pcm;
    }

    private MusicPlayer newPlayer() {
        // Registers the listener before the player exists, so no early write is missed.
        ShadowAudioTrack.addAudioDataListener(trackListener);
        player = new MusicPlayer(RuntimeEnvironment.getApplication());
        player.setCallback(new MusicPlayer.PlaybackCallback() {
            @Override public void onStart(MusicPlayer.AudioInfo audioInfo) { }
            @Override public void onWrite(MusicPlayer.AudioInfo audioInfo, long pos) {
                writePositions.add(pos);
            }
            @Override public void onPause(MusicPlayer.AudioInfo audioInfo) { }
            @Override public void onComplete(MusicPlayer.AudioInfo audioInfo) {
                complete.countDown();
            }
            @Override public void onAudioFocusChange(int focusChange) { }
        });
        return player;
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(trackListener);
        if (player != null) {
            player.release();
        }
    }

    @Test
    public void wavPlaysThroughAudioTrackAndCompletes() throws Exception {
        File wav = new File(Environment.getExternalStorageDirectory(), "Music/song.wav");
        byte[] pcm = writeWav(wav, 8000);
        MusicPlayer.AudioInfo info = newPlayer().prepare(wav.getPath());
        assertEquals(8000, info.sampleRate);
        assertEquals(1, info.channelCount);
        // 8000 frames at 8000 Hz last 1 s, reported as 1000, so getDuration is in milliseconds.
        assertEquals(1000, info.getDuration());

        player.play();
        // The 10 s bound makes a playback that never completes fail the test instead of hanging
        // it.
        assertTrue(complete.await(10, TimeUnit.SECONDS));
        // Equal bytes mean the header was skipped and every sample was written exactly once.
        assertArrayEquals(pcm, written.toByteArray());
        assertEquals(0L, (long) writePositions.get(0));
        assertFalse(player.isPlaying());
    }

    @Test
    public void seekToMovesPlaybackToTheGivenTime() throws Exception {
        File wav = new File(Environment.getExternalStorageDirectory(), "Music/song.wav");
        byte[] pcm = writeWav(wav, 8000);
        newPlayer().prepare(wav.getPath());

        // Positions are in microseconds here: 600_000 is 0.6 s, unlike the millisecond duration.
        player.seekTo(600_000, 0);
        assertEquals(600_000, player.getPosition());
        player.play();
        assertTrue(complete.await(10, TimeUnit.SECONDS));
        // Playback starts at 0.6 s: frame 4800 of 8000.
        assertEquals(600_000L, (long) writePositions.get(0));
        // 4800 frames at 2 bytes each start the expected output at byte 9600.
        assertArrayEquals(Arrays.copyOfRange(pcm, 4800 * 2, pcm.length), written.toByteArray());
    }

    @Test
    public void fileThatCannotBePlayedPreparesNothing() throws Exception {
        File mp3 = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        // A text file under an audio name, which no decoder can read.
        try (FileWriter w = new FileWriter(mp3)) {
            w.write("not audio");
        }
        assertNull(newPlayer().prepare(mp3.getPath()));
        player.play();
        assertFalse(player.isPlaying());

        // Decoded, but at a sample rate no audio track takes.
        File slow = new File(Environment.getExternalStorageDirectory(), "slow.wav");
        // 200 bytes make 100 frames of 16-bit mono audio at 1000 Hz.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[200]),
                new AudioFormat(1000, 16, 1, true, false), 100), AudioFileFormat.Type.WAVE, slow);
        // The same player is released and then prepared again, so prepare must work after release.
        player.release();
        assertNull(player.prepare(slow.getPath()));
        player.play();
        assertFalse(player.isPlaying());
    }
}
