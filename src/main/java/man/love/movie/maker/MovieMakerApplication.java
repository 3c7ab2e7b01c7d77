/*
 * Application subclass whose one start-up job is giving PreferenceManager its store.
 */
package man.love.movie.maker;

import android.app.Application;

/**
 * The app's start: hands PreferenceManager its context before any screen opens.
 */
public class MovieMakerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity, so the PreferenceManager getters never meet an unset store.
        PreferenceManager.init(this);
    }
}
