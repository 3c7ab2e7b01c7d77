// Stands in for the device's video thumbnails (MediaStore.Video.Thumbnails.getThumbnail), which
// Robolectric stubs to null: the movie is found by its id through the MediaStore stand-in, and its
// first frame is taken with ffmpeg.
package stubs.host;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(MediaStore.Video.Thumbnails.class)
public class ShadowDeviceVideoThumbnails {

    @Implementation
    protected static Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options) {
        String path;
        try (Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media.DATA}, MediaStore.Video.Media._ID + "=?",
                new String[] {String.valueOf(origId)}, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            path = c.getString(0);
        }
        File frame = null;
        try {
            frame = File.createTempFile("thumb", ".png");
            Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-i", path,
                    "-frames:v", "1", frame.getAbsolutePath()).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            // Kind is ignored, so the whole first frame comes back at the movie's own size,
            // whereas the platform scales it to the mini or micro thumbnail size.
            return p.waitFor() == 0 ? BitmapFactory.decodeFile(frame.getAbsolutePath(), options) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (frame != null) {
                frame.delete();
            }
        }
    }
}
