// Stand-in for the FFmpeg wrapper library's Util: helpers for the ffmpeg process.
package com.videolib.libffmpeg;

public class Util {

    public static boolean isProcessCompleted(Process process) {
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            // exitValue throws while the process is still running.
            return false;
        }
    }

    public static void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
