/*
 * Plain holder for a start and stop time, set only through its two setters.
 */
package man.love.movie.maker.view;

/**
 * The music slice chosen on the seek bar, in milliseconds.
 */
public class VideoPlayerState {

    private int start;
    private int stop;

    public void setStart(int start) {
        this.start = start;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }
}
