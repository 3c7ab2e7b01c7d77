/*
 * Fetches a zip as an AsyncTask and installs it as a theme folder. onPreExecute reports the zip
 * address. doInBackground reads the archive from the server and writes its files flat into a fresh
 * cache folder, then renames that folder to VideoFrame/name under the app's files directory.
 * onPostExecute reports either the frame.png path or an interruption to the calling activity. Any
 * IOException along the way hands the partial folder to MainActivity.deleteTmpDir and yields null.
 */
package man.love.movie.maker.webservice;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import man.love.movie.maker.activity.MainActivity;

/**
 * Downloads folderUrl/name.zip and unpacks it into files/VideoFrame/name. The caller must
 * implement MyDownloadListener.
 */
public class DownloadData extends AsyncTask<Void, Void, File> {

    private static final int TIMEOUT_MS = 10000;

    private final Activity caller;
    private final MyDownloadListener listener;
    private final String srcLink;
    private final String name;

    public DownloadData(Activity caller, String folderUrl, String name) {
        this.caller = caller;
        // The activity must implement MyDownloadListener, or this cast throws ClassCastException
        // when the task is built.
        this.listener = (MyDownloadListener) caller;
        // Example: folderUrl F and name rose give F/rose.zip.
        this.srcLink = folderUrl + "/" + name + ".zip";
        this.name = name;
    }

    @Override
    protected void onPreExecute() {
        listener.onDownloadStarted(srcLink);
    }

    @Override
    protected File doInBackground(Void... params) {
        // Unpack into the cache first, so VideoFrame only ever receives a complete theme.
        File tmpDir = new File(caller.getCacheDir(), "theme_" + name + "_" + System.nanoTime());
        HttpURLConnection conn = null;
        try {
            // The nanoTime suffix makes the folder new for each run, so mkdirs returning false
            // means it could not be created.
            if (!tmpDir.mkdirs())
                throw new IOException("cannot create " + tmpDir);

            conn = (HttpURLConnection) new URL(srcLink).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 ends the download through the IOException path.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + srcLink);

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(conn.getInputStream()));
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory())
                        continue;
                    // flat: keep only the last path segment
                    String entryName = entry.getName();
                    // Entries with the same file name in different folders overwrite each other,
                    // and the later one wins. Names ending in '/' become empty and are skipped
                    // below.
                    entryName = entryName.substring(entryName.lastIndexOf('/') + 1);
                    if (entryName.isEmpty())
                        continue;
                    OutputStream out = new FileOutputStream(new File(tmpDir, entryName));
                    try {
                        int n;
                        // zis.read returns -1 at the end of the current entry, not at the end of
                        // the whole archive.
                        while ((n = zis.read(buffer)) != -1)
                            out.write(buffer, 0, n);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zis.close();
            }

            File root = new File(caller.getFilesDir() + "/VideoFrame");
            if (!root.exists())
                root.mkdirs();
            File destDir = new File(root, name);
            // A false result from renameTo goes through the same IOException path, so the cache
            // folder is passed to MainActivity.deleteTmpDir.
            if (!tmpDir.renameTo(destDir))
                throw new IOException("cannot move theme to " + destDir);
            return destDir;
        } catch (IOException e) {
            e.printStackTrace();
            MainActivity.deleteTmpDir(tmpDir);
            return null;
        } finally {
            // The connection is released on success and failure alike.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(File destDir) {
        if (destDir != null)
            listener.onDownloadCompleted("file://" + destDir.getAbsolutePath() + "/frame.png");
        else
            listener.onDownloadInterrupted();
    }
}
