/*
 * Fetches a list of theme names as an AsyncTask. It first checks connectivity through
 * Utils.isInternetConnected, then requests LIST_URL plus the type and reads the reply line by
 * line. It maps the outcome to one of three onDataLoad callbacks on the UI thread. The noNetwork
 * flag, set in the background, lets onPostExecute tell a missing connection apart from a failed
 * request, since both return null.
 */
package man.love.movie.maker.webservice;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import man.love.movie.maker.utils.Utils;

/**
 * Fetches the theme names of one type from the theme server and hands them to the caller,
 * which must implement onDataLoad.
 */
public class PrefetchData extends AsyncTask<Void, Void, String[]> {

    private static final String LIST_URL = "http://themes.example/moviemaker/themes/list?type=";
    private static final int TIMEOUT_MS = 10000;

    private final Activity caller;
    private final onDataLoad listener;
    private final String type;
    private boolean noNetwork;

    public PrefetchData(Activity caller, String type) {
        this.caller = caller;
        // The activity must implement onDataLoad, or this cast throws ClassCastException.
        this.listener = (onDataLoad) caller;
        this.type = type;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        if (!Utils.isInternetConnected(caller)) {
            noNetwork = true;
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(LIST_URL + type).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // A non-200 status returns null without setting noNetwork, so the caller hears
            // isInternetAvailable(false).
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            // plain text, one theme name a line
            ArrayList<String> names = new ArrayList<>();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // Example: a body of "rose", an empty line and " lily " yields ["rose",
                    // "lily"]. An empty body yields an empty array, which still goes to
                    // onlistLoaded.
                    line = line.trim();
                    if (!line.isEmpty())
                        names.add(line);
                }
            } finally {
                br.close();
            }
            return names.toArray(new String[names.size()]);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String[] names) {
        if (noNetwork)
            listener.isInternetNotAvailable();
        else if (names == null)
            listener.isInternetAvailable(false);
        else
            listener.onlistLoaded(names);
    }
}
