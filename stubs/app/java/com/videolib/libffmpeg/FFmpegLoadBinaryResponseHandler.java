// Stand-in for the FFmpeg wrapper library's FFmpegLoadBinaryResponseHandler: callbacks of loadBinary.
package com.videolib.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler {

    void onStart();

    void onFinish();

    void onSuccess();

    void onFailure();

    void onSuccess(String message);

    void onFailure(String message);
}
