/*
 * Plain holder for a gallery bucket's id, name, count and image.
 */
package man.love.movie.maker.object;

import android.net.Uri;

public class GallaryAlbum {
    public String bucketId;
    public int count;
    public String bucketName;
    public int imgId;
    public Uri imgUri;
}
