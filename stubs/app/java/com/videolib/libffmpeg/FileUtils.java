// Stand-in for the FFmpeg wrapper library's FileUtils: where the ffmpeg executable is.
package com.videolib.libffmpeg;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** Path of the first executable named ffmpeg in the PATH directories, or null. */
    public static String getFFmpeg(Context context) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                continue;
            }
            File candidate = new File(dir, "ffmpeg");
            if (candidate.isFile() && candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
        }
        return null;
    }
}
