// Stand-in for the FFmpeg wrapper library's FFmpegNotSupportedException: no usable ffmpeg binary.
package com.videolib.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
