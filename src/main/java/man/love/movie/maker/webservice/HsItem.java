/*
 * Mutable record: the constructor only copies its three arguments, and every field stays public
 * for later changes.
 */
package man.love.movie.maker.webservice;

/**
 * One frame/theme entry: where its image is, its name, and whether it is stored locally.
 */
public class HsItem {

    public String path;
    public String filename;
    public boolean isAvailable;

    public HsItem(String path, String filename, boolean isAvailable) {
        this.path = path;
        this.filename = filename;
        this.isAvailable = isAvailable;
    }
}
