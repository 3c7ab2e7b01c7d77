// Stands in for the device's VideoView where Robolectric's ShadowVideoView never prepares the video:
// once the app has set its OnPreparedListener after setVideoPath, onPrepared follows on the main
// looper with a MediaPlayer prepared on that file (its length from ShadowDeviceMediaPlayer); a file
// that can't be read goes to the OnErrorListener instead.
package stubs.host;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

@Implements(VideoView.class)
public class ShadowDeviceVideoView extends ShadowVideoView {

    @Implementation
    @Override
    protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(listener);
        // A listener set before setVideoPath never fires here, whereas the device VideoView calls
        // whichever listener is set once preparing ends.
        if (listener == null || getVideoPath() == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(getVideoPath());
                    player.prepare();
                } catch (Exception e) {
                    if (getOnErrorListener() != null) {
                        getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                    return;
                }
                getOnPreparedListener().onPrepared(player);
            }
        });
    }
}
