package man.love.movie.maker.object;

import java.util.ArrayList;

/**
 * Groups AlbumImageSelect items under one bucket id.
 */
public class SelectBucketImage {

    public String bucketId;
    public int count;
    public ArrayList<AlbumImageSelect> images;
}
