/*
 * Decodes a bitmap in two passes on one Options object. The first pass only measures: it fills
 * outWidth and outHeight. calculateInSampleSize turns that size and the requested size into a
 * power-of-two sample size. The second pass then decodes the reduced bitmap.
 */
package man.love.movie.maker.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes frame images sampled down to about the requested size.
 */
public class BitmapCompression {

    /** Throws IOException when the asset does not exist. */
    public static Bitmap decodeSampledBitmapFromAssets(Context context, String assetPath, int reqWidth,
                                                       int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode allocates no pixels and only records the image
        // size in options.
        options.inJustDecodeBounds = true;
        InputStream is = context.getAssets().open(assetPath);
        try {
            BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Turning bounds-only off makes the next decode allocate pixels. The first stream is
        // already read and closed, so the asset is opened a second time.
        options.inJustDecodeBounds = false;
        is = context.getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }
    }

    /** path is a plain file path (no "file://"). */
    public static Bitmap decodeSampledBitmapFromLocal(Context context, String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Returns null when the file cannot be decoded, as decodeFile does.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Largest power of two that keeps both decoded dimensions at least the requested size;
     * 1 when the image is not larger than requested.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 2000x1500 image with a 500x500 request has halves of 1000x750. The loop
        // doubles to 2, then stops because 750/2=375 is below 500, so the decode gives 1000x750.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
