/*
 * Plain holder for an image entry with a string URI and index fields.
 */
package man.love.movie.maker.object;

public class ImageSelect {
    public String bucketId;
    public int imgId;
    public String imgUri;
    public int indexId;
    public int imgPos;
    public int cropIndex;

}
