/*
 * Holds static fields shared by the movie screens, such as the picked images, their edited copies
 * and the chosen frame, plus helpers for network state and screen size. The fields live as long as
 * the process, so any screen can read what another wrote.
 */
package man.love.movie.maker.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import man.love.movie.maker.object.AlbumImageSelect;
import man.love.movie.maker.object.ImageSelect;
import man.love.movie.maker.object.SelectBucketImage;

/**
 * State shared by the screens of one movie, and small helpers.
 */
public class Utils {

    public static int width;
    public static int height;
    /**
     * The grid item that an edit or delete belongs to; -1 when none.
     */
    public static int pos = -1;
    /**
     * The frame chosen in the movie maker's strip; -1 means no frame.
     */
    public static int framePostion = -1;
    public static Bitmap bitmap;
    public static boolean isFromOnlineFrame = false;
    public static boolean isFromPush = false;
    public static String onlineFramePath;

    /**
     * The images picked for the current movie.
     */
    public static ArrayList<ImageSelect> selectImageList = new ArrayList<ImageSelect>();
    public static ArrayList<ImageSelect> selectTmpImageList = new ArrayList<ImageSelect>();
    /**
     * Keyed by an ImageSelect's cropIndex; CheeseDynamicAdapter shows the first element of the set
     * for an edited image.
     */
    public static HashMap<Integer, Set<String>> cropSelection = new HashMap<Integer, Set<String>>();
    public static ArrayList<SelectBucketImage> imageUri = new ArrayList<SelectBucketImage>();
    public static ArrayList<AlbumImageSelect> imageUri2 = new ArrayList<AlbumImageSelect>();
    public static ArrayList<String> listBid = new ArrayList<String>();
    public static HashMap<Integer, Integer> listImgid = new HashMap<Integer, Integer>();

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static int dpToPx(int dp) {
        // Truncates toward zero: 3 dp at density 2.625 is 7.875 and becomes 7 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        // Comes from the system resources, so it is the full display width in pixels whatever the
        // calling view.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
