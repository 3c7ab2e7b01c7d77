/*
 * Callbacks DownloadData invokes on the UI thread: start, completion with frame.png's URI, or
 * failure.
 */
package man.love.movie.maker.webservice;

/**
 * Receives the progress of DownloadData.
 */
public interface MyDownloadListener {

    void onDownloadStarted(String srcLink);

    void onDownloadCompleted(String destPath);

    void onDownloadInterrupted();
}
