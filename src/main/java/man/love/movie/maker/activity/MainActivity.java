/*
 * Runs the home screen: on creation it loads the FFmpeg binary, wires the create buttons and
 * toolbar menu, prepares the app folder on external storage and starts a background copy of
 * bundled music assets into its music subfolder. Each resume resets the shared selection lists in
 * Utils and the PreferenceManager counters, removes the tmp subfolder, then queries MediaStore for
 * videos whose path contains the app folder name and lists them newest first, or shows the
 * create-story panel when there are none. refreshCursor reruns that query after a deletion and
 * reuses the adapter that onResume builds.
 */
package man.love.movie.maker.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.videolib.libffmpeg.FFmpeg;
import com.videolib.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.videolib.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import man.love.movie.maker.PreferenceManager;
import man.love.movie.maker.R;
import man.love.movie.maker.adapter.VideoListAdapter;
import man.love.movie.maker.utils.Utils;

public class MainActivity extends ActionBarActivity {

    /**
     * Toolbar slide-in time in milliseconds, used by startIntroAnimation.
     */
    private static final int ANIM_DURATION_TOOLBAR = 300;
    /**
     * Shared by the create button's slide-in and the image loader's fade-in, both in milliseconds.
     */
    private static final int ANIM_DURATION_FAB = 400;

    Toolbar mToolBar;
    ImageButton ivBtnCreate, ivBtnMyMovie;
    RecyclerView rvVideoList;
    VideoListAdapter videoListAdapter;
    /**
     * Set in onCreate and read by the rate-us menu entry for the connectivity check and its toast.
     */
    static Context mContext = null;
    LinearLayout llCreateStory;
    static ImageLoader imageLoder;
    int Numboftabs = 2;

    ProgressDialog pd;
    /**
     * Root of the app folder on external storage; filled lazily by whichever of createimagesdir,
     * checkMusicExist or loadFromAssets runs first, and recomputed on every onResume.
     */
    String folderPath = null;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle saveInstanceBundle) {
        super.onCreate(saveInstanceBundle);
        // Keeps the display on while this activity is shown; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main_view);

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        mContext = MainActivity.this;

        // When the device cannot run FFmpeg, onCreate returns here, so view lookup, the menu,
        // folder cleanup and the music copy are all skipped.
        try {
            loadLib();
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
            return;
        }

        llCreateStory = (LinearLayout) findViewById(R.id.llCreateStroy);
        // rvVideoList must be found and given its layout manager before onResume attaches the
        // adapter to it.
        setupRecyclerFeed();
        initImageLoader();
        FindByID();

        // Screen size in pixels goes into the static Utils fields for other screens to read.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Utils.width = metrics.widthPixels;
        Utils.height = metrics.heightPixels;
        // Cleanup order: createimagesdir makes the folder or removes its .jpg files,
        // removeFrameImage also removes .png files there, and deleteTempFile clears the separate
        // temp folder at the storage root.
        createimagesdir();
        removeFrameImage();
        deleteTempFile();

        mToolBar = (Toolbar) findViewById(R.id.maintoolbar);

        // Each menu entry opens its own screen or intent; the listener returns true for every
        // item, including ids it does not handle.
        mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.action_settings) {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                } else if (id == R.id.action_tellasfriend) {
                    // Any error from starting the share chooser is swallowed, so the menu keeps
                    // working.
                    try {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_SUBJECT, "Love Movie Maker");
                        String shareText = " Download App from https://play.google.com/store/apps/details?id="
                                + getPackageName();
                        i.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(Intent.createChooser(i, "Share Application"));
                    } catch (Exception e) {
                    }
                } else if (id == R.id.action_morebydev) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
                    startActivity(browserIntent);
                } else if (id == R.id.action_rateus) {
                    // The store intent is fired only when Utils reports a connection; otherwise a
                    // toast is shown instead.
                    if (Utils.isInternetConnected(mContext)) {
                        Uri uri = Uri.parse("market://details?id=" + MainActivity.this.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);
                    } else {
                        Toast.makeText(mContext, "Please connect to Internet...", Toast.LENGTH_SHORT).show();
                    }
                } else if (id == R.id.action_privacypolicy) {
                    Intent i = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                    startActivity(i);
                }
                return true;
            }
        });
        mToolBar.inflateMenu(R.menu.select_album);

        // Copies the bundled music off the main thread; nothing waits for it.
        new loadFromAssetTask().execute();
    }

    /**
     * Returns true only when the music folder holds exactly one entry. A missing folder is created
     * and counts as false, and so does a folder that cannot be listed or holds zero or two or
     * more entries. False makes loadFromAssets copy the assets again.
     */
    private Boolean checkMusicExist() {
        if (folderPath == null)
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        String FolderPath = folderPath + "/music";
        File musicfile = new File(FolderPath);
        Boolean b;
        if (!musicfile.exists()) {
            musicfile.mkdirs();
            b = false;
        } else {
            String[] files = musicfile.list();

            if (files != null && files.length == 1)
                b = true;
            else
                b = false;
        }
        return b;
    }


    /**
     * Copies every asset under music into the app's music folder unless checkMusicExist finds
     * exactly one entry there; checkMusicExist also creates the folder, so the copies have a place
     * to land. Runs on the AsyncTask's worker thread.
     */
    private void loadFromAssets() {
        if (!checkMusicExist()) {
            if (folderPath == null) {
                folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            }
            String StorePath = folderPath + "/music";
            String[] files = null;
            try {
                files = this.getAssets().list("music");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String file : files)
                createFileFromInputStream(file, StorePath);
        }
    }

    /**
     * Streams one asset to storepath/fileName in 1 KB chunks. A file already present under that
     * name is kept as is, so later runs only fill in missing tracks, and an IOException skips this
     * file without reporting it.
     */
    private void createFileFromInputStream(String fileName, String storepath) {
        try {
            AssetManager am = getAssets();
            String assetPath = "music/" + fileName;
            InputStream inputStream = am.open(assetPath);
            File f = new File(storepath + "/" + fileName);
            if (!f.exists()) {
                OutputStream outputStream = new FileOutputStream(storepath + "/" + fileName);
                byte buffer[] = new byte[1024];
                int length = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.close();
            }
            inputStream.close();
        } catch (IOException e) {
        }
    }

    private void setupRecyclerFeed() {
        rvVideoList = (RecyclerView) findViewById(R.id.rvAlubmPhotos);

        // Lays out 300 extra pixels beyond the visible area, so rows just off screen are prepared
        // before scrolling reaches them.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };

        rvVideoList.setLayoutManager(linearLayoutManager);
    }

    /**
     * Requeries MediaStore with the same folder filter and sort as onResume and shows a success
     * toast; it needs the adapter that onResume creates. The progress dialog opens and closes
     * within this one main-thread call.
     */
    public void refreshCursor() {
        pd = new ProgressDialog(this, R.style.AppDialogTheme);
        pd.setMessage("Deleting Video....");
        pd.setCancelable(false);
        pd.show();
        String folderName = "%" + getResources().getString(R.string.app_folder_name) + "%";

        String where = MediaStore.Video.Media.DATA + " like ? ";
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,

                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION,

                MediaStore.Video.Media.DATE_ADDED};

        // Ordered by DATE_TAKEN descending, so the newest videos come first.
        Cursor ecursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, where, new String[]{folderName}, MediaStore.Video.Media.DATE_TAKEN + " DESC");
        // Swaps the adapter over to the fresh result of the same query that onResume uses.
        videoListAdapter.changeCursor(ecursor);
        videoListAdapter.notifyDataSetChanged();
        if (this != null) {
            Toast.makeText(this, "Video Deleted Successfully", Toast.LENGTH_SHORT).show();
        }

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on each resume rather than taken from the lazy null checks elsewhere.
        folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        // Clears the selections the creation flow gathers in Utils, so each return to this screen
        // starts a fresh project.
        if (Utils.imageUri.size() > 0) {
            Utils.imageUri.clear();
        }
        if (Utils.imageUri2.size() > 0) {
            Utils.imageUri2.clear();
        }
        if (Utils.listBid.size() > 0) {
            Utils.listBid.clear();
        }
        if (Utils.listImgid.size() > 0) {
            Utils.listImgid.clear();
        }
        if (Utils.selectImageList.size() > 0) {
            Utils.selectImageList.clear();
        }
        if (Utils.selectTmpImageList.size() > 0) {
            Utils.selectTmpImageList.clear();
        }

        if (Utils.cropSelection.size() > 0) {
            Utils.cropSelection.clear();
        }
        // Resets the saved progress counters and the music flag; -1 is the reset value for
        // framePostion.
        PreferenceManager.setCounter(0);
        PreferenceManager.setCropIndex(0);
        PreferenceManager.setIndexId(0);
        PreferenceManager.setisMusic(false);
        Utils.framePostion = -1;
        // Removes the app folder's tmp subfolder and everything under it.
        deleteTmpFile();

        // The % wildcards make the LIKE match any path containing the folder name, e.g. folder
        // name X matches /storage/emulated/0/X/clip.mp4.
        String folderName = "%" + getResources().getString(R.string.app_folder_name) + "%";


        String where = MediaStore.Video.Media.DATA + " like ? ";
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,

                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION,

                MediaStore.Video.Media.DATE_ADDED};

        try {
            Cursor ecursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, where, new String[]{folderName}, MediaStore.Video.Media.DATE_TAKEN + " DESC");

            // A new adapter is built on every resume and gets the ImageLoader set up by
            // initImageLoader; refreshCursor later swaps cursors on this same adapter.
            videoListAdapter = new VideoListAdapter(this, imageLoader, this);
            rvVideoList.setAdapter(videoListAdapter);
            videoListAdapter.changeCursor(ecursor);
            videoListAdapter.notifyDataSetChanged();
            // Zero matching videos replaces the list with the create-story panel; one or more
            // shows the list.
            if (ecursor.getCount() <= 0) {
                llCreateStory.setVisibility(View.VISIBLE);
                rvVideoList.setVisibility(View.GONE);
            } else {
                llCreateStory.setVisibility(View.GONE);
                rvVideoList.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
        }

        // Without FFmpeg, onCreate stopped before the views were looked up, so there is nothing
        // to animate.
        if (ivBtnCreate != null)
            startIntroAnimation();
    }

    /**
     * Both buttons share one listener, so the My Movie button also opens the album list.
     */
    private void FindByID() {
        ivBtnCreate = (ImageButton) findViewById(R.id.ivBtnCreate);
        ivBtnCreate.setOnClickListener(onclickCreate);
        ivBtnMyMovie = (ImageButton) findViewById(R.id.myMovie);
        ivBtnMyMovie.setOnClickListener(onclickCreate);
    }

    /**
     * Clears the temp folder, then starts the album list from the horizontal centre of
     * ivBtnCreate, e.g. a button at x=400 with width 112 gives 456; y stays at the top edge.
     * overridePendingTransition(0, 0) turns off the system transition.
     */
    View.OnClickListener onclickCreate = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            deleteTempFile();
            int[] startingLocation = new int[2];
            ivBtnCreate.getLocationOnScreen(startingLocation);
            startingLocation[0] += ivBtnCreate.getWidth() / 2;
            AlbumListActivity.startAlbumListFromLocation(startingLocation, MainActivity.this);
            overridePendingTransition(0, 0);
        }
    };

    /**
     * Places the toolbar 56 dp above its spot and the create button two FAB sizes below, then
     * slides both back to 0 after a 300 ms delay, the button overshooting slightly.
     */
    private void startIntroAnimation() {
        ivBtnCreate.setTranslationY(2 * getResources().getDimensionPixelOffset(R.dimen.btn_fab_size));

        int actionbarSize = Utils.dpToPx(56);
        mToolBar.setTranslationY(-actionbarSize);

        mToolBar.animate()
                .translationY(0)
                .setDuration(ANIM_DURATION_TOOLBAR)
                .setStartDelay(300);
        ivBtnCreate.animate()
                .translationY(0)
                .setInterpolator(new OvershootInterpolator(1.f))
                .setStartDelay(300)
                .setDuration(ANIM_DURATION_FAB)
                .start();
    }


    /**
     * The local folderPath shadows the field and points at the tmp subfolder.
     */
    private void deleteTmpFile() {
        String folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
        File f = new File(folderPath);
        deleteTmpDir(f);

    }

    /**
     * Deletes depth first, removing children before their directory; the first failed delete stops
     * the walk and returns false, leaving the rest in place. A plain file is deleted directly, and
     * a missing path returns false from delete.
     */
    public static boolean deleteTmpDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteTmpDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }


    /**
     * Goes only one level deep: subfolders inside temp are not emptied, and deleting a non-empty
     * folder fails, so temp then remains.
     */
    private void deleteTempFile() {
        File tempDir = new File(Environment.getExternalStorageDirectory() + "/temp");
        if (tempDir.exists()) {
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            tempDir.delete();
        }
    }

    /**
     * Removes .jpg and .png files directly inside the app folder; subfolders such as music and tmp
     * are not entered.
     */
    private void removeFrameImage() {
        String imgpath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        File appimages = new File(imgpath);
        if (appimages.exists()) {
            File[] files = appimages.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png")) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Creates the app folder when missing, else deletes only its top-level .jpg files.
     */
    private void createimagesdir() {
        if (folderPath == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }
        File folderfile = new File(folderPath);
        if (!folderfile.exists()) {
            folderfile.mkdirs();
        } else {
            if (folderfile.exists()) {
                String jpgPattern = ".jpg";
                File[] files = folderfile.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().endsWith(jpgPattern)) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the ImageLoader singleton: RGB_565 uses 2 bytes per pixel instead of 4, the
     * weak-reference memory cache lets bitmaps be reclaimed under memory pressure, and images fade
     * in over 400 ms.
     */
    private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(ANIM_DURATION_FAB))
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // Must run before onResume, which passes imageLoader to the new adapter.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Assigned in initImageLoader; distinct from the static imageLoder field.
     */
    ImageLoader imageLoader;

    /**
     * Same steps as the shared click listener, reachable from outside this class.
     */
    public void callCreate() {
        deleteTempFile();
        int[] startingLocation = new int[2];
        ivBtnCreate.getLocationOnScreen(startingLocation);
        startingLocation[0] += ivBtnCreate.getWidth() / 2;
        AlbumListActivity.startAlbumListFromLocation(startingLocation, MainActivity.this);
        overridePendingTransition(0, 0);
    }

    /**
     * An unsupported device throws FFmpegNotSupportedException here, which onCreate treats as the
     * end of setup; otherwise the load result arrives through the handler, whose callbacks only
     * log the CPU type string.
     */
    private void loadLib() throws FFmpegNotSupportedException {
        FFmpeg fFmpeg = FFmpeg.getInstance(this);
        fFmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(String cpuType) {
                Log.e("ffmpeg", cpuType);
            }

            @Override
            public void onFailure(String cpuType) {
                Log.e("ffmpeg", cpuType);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }

        });

    }


    /**
     * Runs loadFromAssets on a worker thread; the pre and post hooks do nothing, and the result is
     * always null.
     */
    private class loadFromAssetTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            loadFromAssets();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

}
