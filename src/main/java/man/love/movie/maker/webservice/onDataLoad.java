/*
 * Callbacks PrefetchData invokes on the UI thread: names, failed request, or no connection.
 */
package man.love.movie.maker.webservice;

/**
 * Receives the result of PrefetchData.
 */
public interface onDataLoad {

    void onlistLoaded(String[] names);

    void isInternetAvailable(boolean isInternetAvailable);

    void isInternetNotAvailable();
}
