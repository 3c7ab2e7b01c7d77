/*
 * Plain mutable rectangle; nothing here keeps width or height positive.
 */
package man.love.movie.maker.webservice;

/**
 * The photo area inside a frame, in pixels.
 */
public class FramePointSet {

    public int left;
    public int top;
    public int width;
    public int height;
}
