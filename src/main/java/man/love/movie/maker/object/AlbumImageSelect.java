/*
 * One image row from the MediaStore query; imgPos defaults to -1.
 */
package man.love.movie.maker.object;

import android.net.Uri;

public class AlbumImageSelect {
    public String bucketId;
    public Integer imgId;
    public Uri imgUri;
    public int imgPos=-1;
}
