/*
 * Static key-value store over one private SharedPreferences file, read and written through typed
 * getters and setters. init must run first: every accessor goes through the shared mPreferences
 * field. The int values go through two private helpers, and the music flag uses boolean calls
 * directly.
 */
package man.love.movie.maker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Values that outlast a restart, kept in the app's SharedPreferences. MovieMakerApplication hands
 * in the context when the app starts.
 */
public class PreferenceManager {

    private static final String PREF_NAME = "love_movie_maker";
    /**
     * Null until init runs; any getter or setter called earlier throws a NullPointerException.
     */
    private static SharedPreferences mPreferences;

    public static void init(Context context) {
        // MODE_PRIVATE keeps the file readable by this app alone.
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static int getInt(String key, int defValue) {
        // Returns defValue when the key was never written, so a fresh install reads zero for the
        // counters.
        return mPreferences.getInt(key, defValue);
    }

    private static void setInt(String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after a set sees the new value.
        mPreferences.edit().putInt(key, value).apply();
    }

    public static int getCounter() {
        return getInt("counter", 0);
    }

    public static void setCounter(int counter) {
        setInt("counter", counter);
    }

    public static int getCropIndex() {
        return getInt("cropindex", 0);
    }

    public static void setCropIndex(int cropIndex) {
        setInt("cropindex", cropIndex);
    }

    public static int getIndexId() {
        return getInt("indexid", 0);
    }

    public static void setIndexId(int indexId) {
        setInt("indexid", indexId);
    }

    public static boolean getisMusic() {
        return mPreferences.getBoolean("ismusic", false);
    }

    public static void setisMusic(boolean isMusic) {
        mPreferences.edit().putBoolean("ismusic", isMusic).apply();
    }

    public static int getBackgroundColor() {
        // A fresh install reads black until a colour is saved.
        return getInt("backgroundcolor", Color.BLACK);
    }

    public static void setBackgroundColor(int color) {
        setInt("backgroundcolor", color);
    }

    public static int getVideoCounter() {
        return getInt("videocounter", 0);
    }

    public static void setVideoCounter(int counter) {
        setInt("videocounter", counter);
    }

    public static int getRateYesCounter() {
        return getInt("rateyescounter", 0);
    }

    public static void setRateYesCounter(int counter) {
        setInt("rateyescounter", counter);
    }

    public static int getRateNoCounter() {
        return getInt("ratenocounter", 0);
    }

    public static void setRateNoCounter(int counter) {
        setInt("ratenocounter", counter);
    }
}
