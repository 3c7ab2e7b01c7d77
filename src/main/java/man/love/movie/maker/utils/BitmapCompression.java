/*
 * Holds static bitmap helpers used to prepare the chosen photos: one reads the rotation MediaStore
 * stored for an image, one fills a given size while cropping the edges, and one fits a bitmap
 * inside a square whose side is the screen width.
 */
package man.love.movie.maker.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns and scales the picked photos for the square movie frames.
 */
public class BitmapCompression {

    /**
     * A matrix that turns the image by the orientation MediaStore recorded for it, or null when
     * it recorded none.
     */
    public static Matrix adjustImageOrientationMatrix(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        // A uri the resolver cannot query gives null and therefore no rotation.
        if (cursor == null) {
            return null;
        }
        int orientation = 0;
        // No row leaves the orientation at 0, which also returns null.
        if (cursor.moveToFirst()) {
            orientation = cursor.getInt(0);
        }
        cursor.close();
        if (orientation == 0) {
            return null;
        }
        Matrix matrix = new Matrix();
        // postRotate takes degrees, so a stored 90 turns the image a quarter turn clockwise.
        matrix.postRotate(orientation);
        return matrix;
    }

    /**
     * Scales the bitmap to cover width x height and keeps the centre.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int width, int height) {
        // The larger ratio is taken so the image covers the target: 200x100 into 100x100 gives
        // scale max(0.5, 1) = 1.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        // Continuing that case, the scaled 200x100 image gets left = (100 - 200) / 2 = -50 and top
        // = 0, so 50 px is cut from each side.
        float left = (width - scaledWidth) / 2;
        float top = (height - scaledHeight) / 2;

        // The result has the source's pixel config and exactly the requested size.
        Bitmap dest = Bitmap.createBitmap(width, height, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), null);
        return dest;
    }

    /**
     * Scales the bitmap to fit inside the screen-width square, keeping its aspect ratio.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap) {
        int size = Utils.getScreenWidth();
        // The smaller ratio makes the longer side match the screen width: on a 1080 px screen
        // 2000x1000 becomes 1080x540, and 500x250 is enlarged to 1080x540 too.
        float scale = Math.min((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
