// Stands in for the device's media player where Robolectric's ShadowMediaPlayer knows nothing:
// setDataSource(path) on a real audio file gets that file's duration, read once with ffprobe.
package stubs.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    private static final Map<String, Integer> DURATIONS = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        File file = new File(path);
        if (getMediaInfo(source) == null && file.isFile()) {
            // Only a plain file path gets a length, read with ffprobe, whereas a device player
            // reads any source it can decode. Results are cached by path and modification time, so
            // a rewritten file is probed again.
            Integer ms = DURATIONS.computeIfAbsent(file.getAbsolutePath() + "@" + file.lastModified(),
                    key -> probeDurationMs(file));
            if (ms != null) {
                addMediaInfo(source, new MediaInfo(ms, 0));
            }
        }
        super.setDataSource(path);
    }

    /** Duration in ms from ffprobe, or null when ffprobe cannot tell. */
    private static Integer probeDurationMs(File file) {
        try {
            Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                    "format=duration", "-of", "csv=p=0", file.getAbsolutePath())
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (p.waitFor() != 0) {
                return null;
            }
            return (int) Math.round(Double.parseDouble(out) * 1000);
        } catch (IOException | NumberFormatException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
