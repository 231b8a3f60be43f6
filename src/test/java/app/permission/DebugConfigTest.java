/*
 * Checks path mapping and settings-file overrides in DebugConfig; tearDown clears the loaded state
 * so one test's settings do not reach the next.
 */
package app.permission;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugConfigTest {
    @After
    public void tearDown() {
        DebugConfig.clear();
    }

    @Test
    public void sentTrackLandsWhereTheSlaveLooksForIt() {
        String sent = DebugConfig.getTargetPath("song.wav", false);
        // A target path built on the sender must resolve on the receiver to the music path under
        // Music/MusicLink in external storage.
        String received = DebugConfig.resolvePath(sent, false, DebugConfig.hasSdaDir());
        assertEquals(DebugConfig.getMusicPath("song.wav", true), received);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/MusicLink/song.wav").getPath(), received);
        // A master's absolute path is sent relative and rebased on the receiver.
        assertEquals(sent, DebugConfig.resolvePath("/storage/emulated/0/" + sent, true, false));
    }

    @Test
    public void settingsFileOverridesAddresses() throws Exception {
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            w.write("ip=127.0.0.1\nbroadcast=127.0.0.2\n");
        }
        DebugConfig.init();
        assertEquals("127.0.0.1", DebugConfig.getIpAddress(true));
        // The settings value wins over the passed default, and 65000 ms formats as 01:05, minutes
        // then seconds.
        assertEquals("127.0.0.2", DebugConfig.getBroadcastAddress("192.168.43.255"));
        assertEquals("01:05", DebugConfig.formatTime(65_000));
    }
}
