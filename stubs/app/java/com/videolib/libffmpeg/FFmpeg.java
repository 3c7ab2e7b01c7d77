// Stand-in for the FFmpeg wrapper library's FFmpeg: "loads" the ffmpeg executable installed on the
// machine instead of a bundled binary.
package com.videolib.libffmpeg;

import android.content.Context;

import com.videolib.libffmpeg.exceptions.FFmpegNotSupportedException;

public class FFmpeg {

    private static FFmpeg instance;

    private final Context context;

    private FFmpeg(Context context) {
        this.context = context;
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg(context.getApplicationContext());
        }
        return instance;
    }

    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (FileUtils.getFFmpeg(context) == null) {
            throw new FFmpegNotSupportedException("No ffmpeg executable found on the PATH");
        }
        handler.onStart();
        handler.onSuccess();
        handler.onFinish();
    }
}
