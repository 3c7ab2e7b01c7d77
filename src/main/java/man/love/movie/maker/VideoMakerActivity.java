/*
 * Runs the slideshow editor. Slide images saved as frame_00*.jpg in the app's tmp folder are
 * loaded into bArr for a timed preview, and the user can set the seconds per slide, pick and trim
 * a music track, choose a border frame and place stickers. On Next, a name dialog picks a
 * pipeline: with a frame or stickers, ProcessImage or ProcessImage_AddSticker redraws each slide
 * file onto a square canvas and writes it to the temp folder; processVideoCreate then points
 * folderPath at the right input folder and ProcessVideoAsync runs ffmpeg, reading its stderr for
 * progress. State is shared through fields and Utils statics (framePostion, bitmap, width), so the
 * compose tasks depend on framePostion, list and viewsList being set by the UI first. When
 * encoding ends, the input images are deleted and VideoViewActivity opens after two seconds.
 */
package man.love.movie.maker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.stickers.SingleFingerView;
import com.stickers.StickerData;
import com.videolib.libffmpeg.FileUtils;
import com.videolib.libffmpeg.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import man.love.movie.maker.activity.OnlineListThemeActivity;
import man.love.movie.maker.activity.SelectImageActivity;
import man.love.movie.maker.activity.VideoViewActivity;
import man.love.movie.maker.audio.AudioSelectH;
import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.view.CustomTextView;
import man.love.movie.maker.view.VideoPlayerState;
import man.love.movie.maker.view.VideoSliceSeekBar;
import man.love.movie.maker.webservice.BitmapCompression;
import man.love.movie.maker.webservice.FramePointSet;
import man.love.movie.maker.webservice.HsItem;

public class VideoMakerActivity extends ActionBarActivity {

    /**
     * Request code for AudioSelectH. On RESULT_OK, onActivityResult builds a MediaPlayer from the
     * returned "audiopath" extra and shows the music row.
     */
    private static final int RESULT_FROM_MUSIC = 91;
    /**
     * Request code for OnlineListThemeActivity. On RESULT_OK, isResult is set and the frame strip
     * is rebuilt, so the downloaded frame is selected and applied.
     */
    private static final int RESULT_FROM_DOWNLOAD_THEME = 101;
    /**
     * Stickers placed on the preview, in the order they were added. The field is static, so it
     * outlives one editor instance; onCreate clears it. The compose methods read each entry's
     * SingleFingerView for position, size and rotation.
     */
    public static ArrayList<StickerData> viewsList = new ArrayList<StickerData>();
    /**
     * Path of the chosen track. It is set in onActivityResult and passed to ffmpeg as the second
     * input when music is on.
     */
    private static String audioPath = null;
    /**
     * Set after a theme download so addFrameThumbToHs.onPostExecute selects and applies the
     * downloaded local frame. That method resets it to false.
     */
    static Boolean isResult = false;

    /**
     * Side of the square used to place a local frame's inner area from dimen.txt. onCreate sets it
     * once from the screen width.
     */
    int frameWidth;

    HorizontalScrollView sticker_list;
    ImageButton imgbtn_birthdaysticker, btnmore_birthdaysticker;
    LinearLayout lnr_birthdayicon;
    ImageButton imgbtn_birthdayframe;
    ImageButton btnbirthday_back;
    LinearLayout openDialog;
    LinearLayout llMusicView;
    FrameLayout flPreview;
    CustomTextView tvNoofSlide, tvSlideDuration, tvSlideCount, tvSlideCountDesc, tvMusicTitle, tvSeekLeft,
            tvSeekRight;
    ImageButton ivBtnAddMusic, btnmore, ivBtnMusicClear, ivBtnMusicPlay;
    VideoSliceSeekBar videoSliceSeekBar;
    LinearLayout llSlideDetail;
    ImageButton ivBtnPreview, ivBtnCleraFilter;
    ImageView ivPreview;
    HorizontalScrollView hsFilterList;
    LinearLayout llHsList, lnr_sticker;
    ImageView slide_frame;
    Context mContext;
    Toolbar mToolBar;
    CustomTextView toolbarTitle;
    ImageButton ivBtnBack, ivBtnNext;
    /**
     * Last progress value from durationToProgress. It is returned again for stderr lines that
     * carry no time stamp.
     */
    int last = 0;
    /**
     * Matches ffmpeg's "time=HH:MM:SS.xx" status field. durationToProgress splits the part after
     * '=' on ':' to get seconds.
     */
    String timeRe = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    /**
     * Percentage shown in the progress dialog. updateProgress rewrites it on the main thread.
     */
    double percent = 0;
    /**
     * Background holders of the frame thumbnails, in the same order as list, so index i is
     * highlighted when frame i is chosen.
     */
    ArrayList<LinearLayout> hsViewsList = new ArrayList<LinearLayout>();
    ArrayList<LinearLayout> hsViews_sticker = new ArrayList<LinearLayout>();
    /**
     * The shown code only ever uses 99. For that value, onBackPressed takes the branch that leaves
     * the editor.
     */
    int backPage = 99;
    /**
     * Folder that ffmpeg reads frames from. It starts as the app folder, processVideoCreate sets
     * it to tmp or temp, and onBackPressed sets it back to tmp.
     */
    String folderPath = null;
    String storyname = null;
    String[] names;
    MediaPlayer mPlayer = null;
    /**
     * Preview slides in file order, one decoded bitmap per frame file. Its size drives the slide
     * count and total seconds. processVideoCreate clears it and sets it to null before encoding.
     */
    ArrayList<Bitmap> bArr = new ArrayList<Bitmap>();
    ArrayList<String> fileList;
    addFrameThumbToHs framesHsTask;
    /**
     * Index of the slide the preview chain last finished, or -1 when stopped. animate treats a
     * call whose imageIndex equals this value as a stop or pause.
     */
    int lastImageIndex = -1;
    /**
     * Index in list of the chosen frame, or -1 for none. It is kept alongside Utils.framePostion
     * so a rebuilt strip can highlight the choice again.
     */
    int selectedFrame = -1;
    Boolean isPlay = false;
    /**
     * Index in viewsList of the sticker added last.
     */
    public static int selectedPos;
    /**
     * Seconds per slide as text, copied from tvSlideCount when encoding starts. It is used in
     * ffmpeg's input rate "1/" + userSec.
     */
    String userSec = "";
    /**
     * Full path of the .mp4 being made. processVideoCreate sets it, and the finishing runnable
     * passes it to VideoViewActivity.
     */
    String outputPath = "";
    /**
     * Track length in ms, read before playback is paused or released. ProcessVideoAsync compares
     * it with the slideshow length to decide whether to add -shortest.
     */
    int mDuration;
    /**
     * Receives the trimmed start and end (in ms) from the seek bar listener.
     */
    private VideoPlayerState videoPlayerState = new VideoPlayerState();
    /**
     * Polls the player while music plays to move the seek bar's progress thumb.
     */
    private StateObserver videoStateObserver = new StateObserver();
    addFrame_Sticker frames_sticker;
    addFrame_Sticker2 frames_sticker2;
    /**
     * IS_BACK is 0 while the sticker categories are shown and 1 inside a category. IS_TAG is the
     * index of the opened category, which addFrame_Sticker2 maps to a folder name.
     */
    int IS_BACK = 0, IS_TAG = 0;
    /**
     * Clickable thumbnail views for frames and stickers, in the same order as list and
     * list_sticker. onclickFrameApply finds the clicked frame by identity in ivThumbEffect.
     */
    ArrayList<LinearLayout> ivThumbEffect, ivThumbSticker;
    ArrayList<HsItem> list = new ArrayList<HsItem>();
    ArrayList<HsItem> list_sticker = new ArrayList<HsItem>();
    /**
     * Number of slides times seconds per slide; for example, 5 slides at 2 s gives 10. It is the
     * denominator for the encoding percentage.
     */
    private float totalSecond;
    int processCnt;
    /******** Image Loader ***********/
    private ImageLoader imageLoader;
    DisplayImageOptions optsFull;
    DisplayImageOptions optsThumb;

    /**
     * Bitmap of the sticker added last.
     */
    Bitmap stickerBitmap;

    /**********
     * Opens the sticker category given by the clicked thumb's tag
     *********************/


    OnClickListener onClickSticker = new OnClickListener() {

        @Override
        public void onClick(View v) {


            // Entering a category means Back must return to the category list, hence IS_BACK 1.
            // The tag holds the thumbnail's index as text, set by addFrame_Sticker.
            IS_BACK = 1;
            IS_TAG = Integer.parseInt(v.getTag().toString());
            // A new task is made on each click, because an AsyncTask instance can only be executed
            // once.
            frames_sticker2 = new addFrame_Sticker2();
            frames_sticker2.execute();
        }
    };

    OnClickListener onclickFrameApply = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // A running preview is stopped first. With lastImageIndex reset to -1, animate(-1)
            // takes its stop path and shows slide 0.
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
                ivBtnPreview.setImageResource(R.drawable.video_play);
            }
            // The clicked view is found by identity. Its index i is also its index in list and
            // hsViewsList, because all three are filled in the same order.
            for (int i = 0; i < ivThumbEffect.size(); i++) {
                if (v == ivThumbEffect.get(i)) {
                    selectedFrame = i;
                    for (int j = 0; j < hsViewsList.size(); j++) {
                        if (j == selectedFrame) {
                            hsViewsList.get(j).setBackgroundResource(R.drawable.frame_select);
                        } else {
                            hsViewsList.get(j).setBackgroundResource(R.drawable.frame_unselect);
                        }
                    }
                    lastImageIndex = -1;
                    animate(ivPreview, lastImageIndex, false);
                    ivBtnPreview.setVisibility(View.VISIBLE);
                    isPlay = false;

                    // Utils.framePostion is read later by ProcessImage, createScaledImage and
                    // setOfflineFrame when composing and placing the frame.
                    Utils.framePostion = i;
                    HsItem item = list.get(i);

                    if (item.isAvailable) {

                        FramePointSet point = null;
                        // Current size of the preview. The global layout listener in FindByID
                        // makes it square.
                        int layoutwidth = flPreview.getWidth();
                        int layoutheight = flPreview.getHeight();

                        point = mapFrame(layoutwidth, layoutheight);

                        if (point == null) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                            ivPreview.setLayoutParams(params);
                            ivPreview.setScaleType(ScaleType.FIT_XY);
                        } else {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                            ivPreview.setLayoutParams(params);
                            ivPreview.setScaleType(ScaleType.FIT_XY);
                        }

                        try {

                            slide_frame.setImageBitmap(BitmapCompression.decodeSampledBitmapFromAssets(mContext, item.path.replace("assets://", ""), Utils.width, Utils.width));

                        } catch (IOException e) {
                            setOfflineFrame();
                        }
                    }


                    break;
                }
            }
        }


    };

    String scaletype = "";
    OnClickListener onclickFrameCancel = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clearing a frame first stops the preview and pauses the music, recording the track
            // length in mDuration.
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
                ivBtnPreview.setImageResource(R.drawable.video_play);
            }

            if (mPlayer != null) {
                mDuration = mPlayer.getDuration();
                ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }

            // Setting -1 in both fields tells the name dialog and ProcessImage that no frame is
            // chosen. Slides are then encoded without the frame pass, unless stickers exist.
            Utils.framePostion = -1;
            selectedFrame = -1;
            for (int j = 0; j < hsViewsList.size(); j++) {

                hsViewsList.get(j).setBackgroundResource(R.drawable.frame_unselect);

            }
            // The slide view goes back to filling the preview, and the frame overlay is removed.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            ivPreview.setLayoutParams(params);
            ivPreview.setScaleType(ScaleType.FIT_XY);

            slide_frame.setImageBitmap(null);

        }
    };


    OnClickListener ClickBirthdaySticker = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Switches the bottom panel from the three top buttons to the sticker strip. Back and
            // the extra sticker button become visible, and the frame strip is hidden.
            lnr_birthdayicon.setVisibility(View.GONE);
            imgbtn_birthdayframe.setVisibility(View.GONE);
            imgbtn_birthdaysticker.setVisibility(View.GONE);

            btnbirthday_back.setVisibility(View.VISIBLE);
            btnmore.setVisibility(View.GONE);

            ivBtnCleraFilter.setVisibility(View.GONE);
            hsFilterList.setVisibility(View.GONE);
            btnmore_birthdaysticker.setVisibility(View.VISIBLE);

            lnr_sticker.setVisibility(View.VISIBLE);
            sticker_list.setVisibility(View.VISIBLE);


            // IS_BACK 0 marks the category level, so the next Back returns to the top buttons.
            IS_BACK = 0;
            frames_sticker = new addFrame_Sticker();
            frames_sticker.execute();


        }
    };

    OnClickListener ClickBirthdayBack = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // At category level, Back restores the top panel. Inside a category (IS_BACK 1), it
            // reloads the category list and lowers IS_BACK to 0.
            if (IS_BACK == 0) {
                btnbirthday_back.setVisibility(View.GONE);
                btnmore.setVisibility(View.GONE);
                ivBtnCleraFilter.setVisibility(View.GONE);
                hsFilterList.setVisibility(View.GONE);

                lnr_birthdayicon.setVisibility(View.VISIBLE);
                imgbtn_birthdayframe.setVisibility(View.VISIBLE);
                imgbtn_birthdaysticker.setVisibility(View.VISIBLE);

                btnmore_birthdaysticker.setVisibility(View.GONE);


            } else if (IS_BACK == 1) {
                IS_BACK = 0;
                frames_sticker = new addFrame_Sticker();
                frames_sticker.execute();
            }

        }
    };

    OnClickListener ClickBirthdayFrame = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Switches the bottom panel to the frame strip with its clear button, and hides the
            // sticker controls.
            lnr_birthdayicon.setVisibility(View.GONE);
            imgbtn_birthdayframe.setVisibility(View.GONE);
            imgbtn_birthdaysticker.setVisibility(View.GONE);

            btnbirthday_back.setVisibility(View.VISIBLE);
            btnmore.setVisibility(View.GONE);

            ivBtnCleraFilter.setVisibility(View.VISIBLE);
            hsFilterList.setVisibility(View.VISIBLE);
            btnmore_birthdaysticker.setVisibility(View.GONE);


            // The strip is rebuilt from assets and downloaded frames on every click.
            framesHsTask = new addFrameThumbToHs();
            framesHsTask.execute();

        }
    };

    /**
     * Sets up the shared ImageLoader used for thumbnails. optsThumb (exact scaling, ARGB_4444) is
     * the default. The weak memory cache lets cached bitmaps be collected under memory pressure.
     */
    private void initImageLoader() {

        optsFull = new DisplayImageOptions.Builder().cacheOnDisk(true).imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();

        optsThumb = new DisplayImageOptions.Builder().cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_4444).build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(optsThumb).memoryCache(new WeakMemoryCache());

        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();

    }

    private String[] getNames(String stringExtra) {
        String[] names = null;
        try {
            names = getAssets().list(stringExtra);

        } catch (IOException e) {
            e.printStackTrace();

        }
        for (int i = 0; i < names.length; i++) {
            names[i] = stringExtra + "/" + names[i];
        }
        return names;
    }

    /**
     * Accepts names that begin with "frame_00", ignoring case. "FRAME_00012.JPG" passes;
     * "frame_01000.jpg" does not.
     */
    public static class MyFileNameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            if (name.toLowerCase().startsWith("frame_00")) {
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Fills fileList with the absolute paths of the frame_00* files in tmppath, sorted by name.
     * The compose tasks use it so that output index i follows slide order.
     */
    private void getFileList(String tmppath) {
        fileList = new ArrayList<String>();
        File appimages = new File(tmppath);
        if (appimages.exists()) {
            FilenameFilter filter = new MyFileNameFilter();
            File[] files = appimages.listFiles(filter);
            if (files != null) {
                // listFiles gives no order; the slides go by their numbered names.
                Arrays.sort(files);
                int fileslength = files.length;
                if (fileslength > 0) {
                    for (int i = 0; i < fileslength; i++) {
                        if (!files[i].getName().equals("slide_00000.jpg")) {
                            fileList.add(files[i].getAbsolutePath());
                        }

                    }
                }
            }
        }
    }

    /**
     * Decodes a bitmap from the assets, or returns null if it cannot be opened.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        Bitmap bitmap = null;
        try {

            InputStream istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();

        } catch (IOException e) {

        }
        return bitmap;
    }

    /**
     * Writes Utils.bitmap as a JPEG at quality 100, named by position: pos 3 gives
     * frame_00003.jpg. It goes into the temp subfolder when isoutputpath is set, otherwise into
     * the app folder. Nothing is written when the app folder is missing.
     */
    private void saveImage(int pos, boolean isoutputpath) {

        String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        File f = new File(path);
        if (f.exists()) {

            String outputpath;
            if (isoutputpath) {
                outputpath = Environment.getExternalStorageDirectory().getPath() + "/"
                        + getResources().getString(R.string.app_folder_name) + "/temp";
            } else {
                outputpath = Environment.getExternalStorageDirectory().getPath() + "/"
                        + getResources().getString(R.string.app_folder_name);
            }

            File file = new File(outputpath);
            // mkdir creates only the last path level, which is enough here because the app folder
            // was checked above.
            if (!file.exists()) {
                file.mkdir();
            }

            File outputFile = new File(outputpath, "frame_" + String.format(Locale.US, "%05d", pos) + ".jpg");

            // A file with the same name directly in the app folder is deleted before the new one
            // is written.
            File oldFile = new File(path, "frame_" + String.format(Locale.US, "%05d", pos) + ".jpg");
            if (oldFile.exists()) {
                oldFile.delete();
            }

            try {
                FileOutputStream fos = new FileOutputStream(outputFile);
                Utils.bitmap.compress(CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Reads dimen.txt next to the frame image. Its first line gives four percentages of
     * Utils.width: left, top, right and bottom insets. With width 1080 and "10 20 10 30": left
     * 108, top 216, right 108 and bottom 324, so width 864 and height 540. If the file is missing,
     * the full square at 0,0 is returned.
     */
    private FramePointSet getOfflineFramePoint(HsItem item) {
        File dirPath = new File(item.path);
        File parent = dirPath.getParentFile();
        String textFilePath = parent.getPath() + "/dimen.txt";
        textFilePath = textFilePath.replace("file:", "");
        FramePointSet point = new FramePointSet();
        point.left = 0;
        point.top = 0;
        point.width = Utils.width;
        point.height = Utils.width;

        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(textFilePath)));
            int[] values = toIntArray(br.readLine());

            point.left = (Utils.width * values[0] / 100);
            point.top = (Utils.width * values[1] / 100);

            int right = (Utils.width * values[2] / 100);
            int bottom = (Utils.width * values[3] / 100);

            point.width = Utils.width - (point.left + right);
            point.height = Utils.width - (point.top + bottom);

            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return point;
    }

    /**
     * Splits on single whitespace characters and parses each token. A token that is not a number
     * becomes -1, including the empty token that two spaces in a row produce. "10 20 x 5" gives
     * [10, 20, -1, 5].
     */
    public int[] toIntArray(String stringFromFile) {
        String[] allStrings = stringFromFile.split("\\s");
        int[] intArray = new int[allStrings.length];
        for (int i = 0; i < allStrings.length; i++) {
            try {
                intArray[i] = Integer.parseInt(allStrings[i]);
            } catch (NumberFormatException nfe) {
                intArray[i] = -1;
            }
        }
        return intArray;
    }

    /**
     * Draws the current slide bitmap centered on a white square canvas; when isframe is set,
     * the selected frame and the stickers are drawn on top of it.
     */
    private Bitmap createScaledImage(boolean isframe, boolean isfilter) {

        // The white fill shows around slides that are smaller than the square.
        Paint colorPaint = new Paint();
        colorPaint.setColor(Color.WHITE);

        // The output is a square as wide as the screen, for example 1080 x 1080, so every composed
        // slide has the same size.
        int screenwidth = Utils.getScreenWidth();
        Bitmap overlay = Bitmap.createBitmap(screenwidth, screenwidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.drawRect(0, 0, screenwidth, screenwidth, colorPaint);

        boolean isoffline = false;

        FramePointSet point = null;
        HsItem item = null;
        if (isframe) {
            Log.e("", "=== not frame ===");

            item = list.get(Utils.framePostion);

        }

        if (isframe) {

            if (!isoffline) {

                // The slide is resized by the utils helper and centered. On a 1080 canvas with a
                // 1080 x 720 slide, x = 0 and y = 540 - 360 = 180.
                Bitmap resized = man.love.movie.maker.utils.BitmapCompression.getResizedBitmap(Utils.bitmap);
                int x = (canvas.getWidth() / 2) - (resized.getWidth() / 2);
                int y = (canvas.getHeight() / 2) - (resized.getHeight() / 2);

                canvas.drawBitmap(resized, x, y, null);

            } else {

                canvas.drawBitmap(Bitmap.createScaledBitmap(Utils.bitmap, point.width, point.height, false),
                        point.left, point.top, null);

            }

            try {

                if (!item.path.contains(getPackageName())) {

                    canvas.drawBitmap(Bitmap.createScaledBitmap(
                            BitmapCompression.decodeSampledBitmapFromAssets(mContext,
                                    item.path.replace("assets://", ""), Utils.width, Utils.width), screenwidth, screenwidth,
                            false), 0, 0, null);

                } else {
                    String path = item.path.replace("file://", "");
                    canvas.drawBitmap(
                            Bitmap.createScaledBitmap(
                                    BitmapCompression.decodeSampledBitmapFromLocal(mContext, path, Utils.width, Utils.width),
                                    screenwidth, screenwidth, false), 0, 0, null);

                }

            } catch (IOException e) {

            }

            if (viewsList.size() == 0) {
                return overlay;
            }

            // Each sticker is redrawn from its preview view: scaled to its shown size, rotated by
            // the view's rotation, and drawn at the view's image position, taken as canvas pixels.
            for (int i = 0; i < viewsList.size(); i++) {

                SingleFingerView sfv = viewsList.get(i).singlefview;
                int x = (int) sfv.getImageX();
                int y = (int) sfv.getImageY();

                int width = sfv.getImageWidth();
                int height = sfv.getImageHeight();

                int rotation = (int) sfv.getRotation();

                BitmapDrawable bitmapDrawable = (BitmapDrawable) sfv.getBitmapDrawable();

                // Stickers whose drawable holds no bitmap are skipped.
                if (bitmapDrawable.getBitmap() != null) {

                    Bitmap bmp = bitmapDrawable.getBitmap();

                    canvas.drawBitmap(Sticker(bmp, rotation, width, height), x, y, null);

                }
            }
        } else {

            // Without a frame, only the centered slide is drawn; stickers are not drawn on this
            // path.
            Bitmap resized = man.love.movie.maker.utils.BitmapCompression.getResizedBitmap(Utils.bitmap);
            int x = (canvas.getWidth() / 2) - (resized.getWidth() / 2);
            int y = (canvas.getHeight() / 2) - (resized.getHeight() / 2);

            canvas.drawBitmap(resized, x, y, null);

        }
        return overlay;
    }

    /**
     * Builds the same canvas as createScaledImage but without the frame layer: a white square, the
     * centered slide, then each sticker. The two flags are not read.
     */
    private Bitmap createScaledImage_Sticker(boolean isframe, boolean isfilter) {
        Paint colorPaint = new Paint();
        colorPaint.setColor(Color.WHITE);
        int screenwidth = Utils.getScreenWidth();
        Bitmap overlay = Bitmap.createBitmap(screenwidth, screenwidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.drawRect(0, 0, screenwidth, screenwidth, colorPaint);

        Bitmap resized = man.love.movie.maker.utils.BitmapCompression.getResizedBitmap(Utils.bitmap);

        int x = (canvas.getWidth() / 2) - (resized.getWidth() / 2);
        int y = (canvas.getHeight() / 2) - (resized.getHeight() / 2);

        canvas.drawBitmap(resized, x, y, null);
        if (viewsList.size() == 0) {
            return overlay;
        }

        for (int i = 0; i < viewsList.size(); i++) {
            SingleFingerView sfv = viewsList.get(i).singlefview;
            int x1 = (int) sfv.getImageX();
            int y1 = (int) sfv.getImageY();
            int width = sfv.getImageWidth();
            int height = sfv.getImageHeight();
            int rotation = (int) sfv.getRotation();
            BitmapDrawable bitmapDrawable = (BitmapDrawable) sfv.getBitmapDrawable();
            if (bitmapDrawable.getBitmap() != null) {

                Bitmap bmp = bitmapDrawable.getBitmap();
                canvas.drawBitmap(Sticker(bmp, rotation, width, height), x1, y1, null);

            }
        }
        return overlay;

    }

    /**
     * Applies list entry Utils.framePostion as a local frame. The overlay is decoded into
     * slide_frame, and the slide view is shrunk and placed inside the frame using dimen.txt
     * percentages of frameWidth. With frameWidth 1047 and "10 10 10 10", left and top are 104, and
     * width and height are 1047 - 208 = 839. Without the file, the slide covers a Utils.width
     * square at 0,0.
     */
    private void setOfflineFrame() {
        HsItem item = list.get(Utils.framePostion);
        final String path = item.path.replace("file://", "");
        // View updates go through runOnUiThread so this method can be called from any thread; on
        // the UI thread they run at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                slide_frame.setImageBitmap(BitmapCompression.decodeSampledBitmapFromLocal(mContext, path, Utils.width, Utils.width));
            }
        });
        File parent = new File(item.path).getParentFile();
        String textFilePath = parent.getPath() + "/dimen.txt";
        textFilePath = textFilePath.replace("file:", "");
        FramePointSet fps = new FramePointSet();
        fps.left = 0;
        fps.top = 0;
        fps.width = Utils.width;
        fps.height = Utils.width;

        mapFrame(fps.width, fps.height);

        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(textFilePath)));
            int[] values = toIntArray(br.readLine());
            fps.left = (frameWidth * values[0] / 100);
            fps.top = (frameWidth * values[1] / 100);
            int right = (frameWidth * values[2] / 100);
            int bottom = (frameWidth * values[3] / 100);
            fps.width = frameWidth - (fps.left + right);
            fps.height = frameWidth - (fps.top + bottom);
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The margins put the slide view's top-left corner at the frame's inner area inside
        // flPreview.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fps.width, fps.height);
        params.setMargins(fps.left, fps.top, 0, 0);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivPreview.setLayoutParams(params);
                ivPreview.setScaleType(ScaleType.FIT_XY);
            }
        });

    }

    /**
     * Points the selected list entry at destPath/frame.png after stripping "/file:", and marks it
     * available. It then shows that overlay and lets the slide fill a Utils.width square at the
     * top-left.
     */
    private void setOfflineFrame(String destPath) {
        String s = destPath.replace("/file:", "");
        String framePath = s + "/frame.png";
        HsItem item = list.get(Utils.framePostion);
        item.isAvailable = true;
        item.path = framePath;

        slide_frame.setImageBitmap(
                BitmapCompression.decodeSampledBitmapFromLocal(mContext, framePath, Utils.width, Utils.width));
        FramePointSet fps = new FramePointSet();
        fps.left = 0;
        fps.top = 0;
        fps.width = Utils.width;
        fps.height = Utils.width;

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fps.width, fps.height);
        params.setMargins(fps.left, fps.top, 0, 0);

        ivPreview.setLayoutParams(params);
        ivPreview.setScaleType(ScaleType.FIT_XY);
    }

    /**
     * Returns the inner slide rectangle for built-in frame index Utils.framePostion within a
     * swidth x sheight area. Each case gives the left, top, right and bottom insets as
     * percentages. Indexes outside 0 to 26, including -1, give null. Case 0 on 1000 x 1000: left
     * 300, top 190, right 220 and bottom 500, so width 480 and height 310.
     */
    private FramePointSet mapFrame(int swidth, int sheight) {
        FramePointSet point = new FramePointSet();
        switch (Utils.framePostion) {

            case 0:
                // Each inset is truncated by integer division. On 1080 px, 1080 * 30 / 100 is
                // exactly 324, but 1080 * 19 / 100 = 20520 / 100 gives 205.
                point.left = (swidth * 30 / 100);
                point.top = (sheight * 19 / 100);

                int right = (swidth * 22 / 100);
                int bottom = (sheight * 50 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);

                break;
            case 1:
                point.left = (swidth * 3 / 100);
                point.top = (sheight * 22 / 100);

                right = (swidth * 20 / 100);
                bottom = (sheight * 22 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 2:
                point.left = (swidth * 10 / 100);
                point.top = (sheight * 17 / 100);

                right = (swidth * 10 / 100);
                bottom = (sheight * 25 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 3:
                point.left = (swidth * 2 / 100);
                point.top = (sheight * 12 / 100);

                right = (swidth * 2 / 100);
                bottom = (sheight * 15 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 4:
                point.left = (swidth * 20 / 100);
                right = (swidth * 5 / 100);

                point.top = (sheight * 30 / 100);
                bottom = (sheight * 28 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 5:
                point.left = (swidth * 16 / 100);
                right = (swidth * 16 / 100);

                point.top = (sheight * 13 / 100);
                bottom = (sheight * 41 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 6:
                point.left = (swidth * 3 / 100);
                point.top = (sheight * 22 / 100);

                right = (swidth * 3 / 100);
                bottom = (sheight * 13 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 7:
                point.left = (swidth * 1 / 100);
                point.top = (sheight * 1 / 100);

                right = (swidth * 1 / 100);
                bottom = (sheight * 1 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 8:

                // Full width, trimming 10 percent at top and bottom: a 1000 square gives a 1000 x
                // 800 area starting at top 100.
                point.left = 0;
                point.top = (sheight * 10 / 100);
                right = 0;
                bottom = (sheight * 10 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 9:

                point.left = (swidth * 20 / 100);
                point.top = (sheight * 25 / 100);

                right = (swidth * 17 / 100);
                bottom = (sheight * 38 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 10:
                point.left = (swidth * 20 / 100);
                point.top = (sheight * 11 / 100);

                right = (swidth * 11 / 100);
                bottom = (sheight * 47 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 11:
                point.left = (swidth * 2 / 100);
                point.top = (sheight * 13 / 100);

                right = 0;
                bottom = (sheight * 23 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 12:
                point.left = (swidth * 8 / 100);
                point.top = (sheight * 28 / 100);

                right = (swidth * 8 / 100);
                bottom = (sheight * 20 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 13:
                point.left = (swidth * 10 / 100);
                point.top = (sheight * 13 / 100);

                right = (swidth * 10 / 100);
                bottom = (sheight * 13 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 14:
                point.left = (swidth * 10 / 100);
                point.top = (sheight * 10 / 100);

                right = (swidth * 10 / 100);
                bottom = (sheight * 13 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 15:
                point.left = (swidth * 25 / 100);
                point.top = (sheight * 12 / 100);

                right = (swidth * 7 / 100);
                bottom = (sheight * 11 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 16:
                point.left = (swidth * 9 / 100);
                point.top = (sheight * 14 / 100);

                right = (swidth * 9 / 100);
                bottom = (sheight * 14 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 17:
                point.left = (swidth * 10 / 100);
                point.top = (sheight * 14 / 100);

                right = (swidth * 10 / 100);
                bottom = (sheight * 14 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 18:
                point.top = (sheight * 20 / 100);
                point.left = (swidth * 4 / 100);

                right = (swidth * 4 / 100);
                bottom = (sheight * 14 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 19:
                point.top = (sheight * 23 / 100);
                point.left = (swidth * 3 / 100);

                right = (swidth * 3 / 100);
                bottom = (sheight * 27 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 20:
                point.top = (sheight * 14 / 100);
                point.left = (swidth * 4 / 100);

                right = (swidth * 15 / 100);
                bottom = (sheight * 22 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 21:
                point.top = (sheight * 26 / 100);
                point.left = (swidth * 9 / 100);

                right = (swidth * 22 / 100);
                bottom = (sheight * 16 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);

                break;
            case 22:
                point.top = (sheight * 23 / 100);
                point.left = (swidth * 10 / 100);

                right = (swidth * 10 / 100);
                bottom = (sheight * 23 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 23:
                point.top = (sheight * 21 / 100);
                point.left = (swidth * 7 / 100);

                right = (swidth * 6 / 100);
                bottom = (sheight * 43 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 24:
                point.top = (sheight * 24 / 100);
                point.left = (swidth * 14 / 100);

                right = (swidth * 22 / 100);
                bottom = (sheight * 40 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;
            case 25:
                point.top = (sheight * 2 / 100);
                point.left = (swidth * 2 / 100);

                right = (swidth * 2 / 100);
                bottom = (sheight * 28 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;

            case 26:
                point.top = (sheight * 8 / 100);
                point.left = (swidth * 8 / 100);

                right = (swidth * 5 / 100);
                bottom = (sheight * 26 / 100);

                point.width = swidth - (point.left + right);
                point.height = sheight - (point.top + bottom);
                break;

            // Any index without a case, such as -1 for no frame, returns null.
            default:
                point = null;
        }

        return point;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while editing and encoding.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_create_movie);

        // scaletype is handed back to SelectImageActivity by onBackPressed.
        if (getIntent() != null && getIntent().getExtras() != null) {
            scaletype = getIntent().getStringExtra("scaletype");
        }

        // Utils.width must be set before any frame is decoded or placed, because those helpers
        // read it.
        Utils.width = Utils.getScreenWidth();
        mContext = this;
        initImageLoader();
        // viewsList is static, so stickers from an earlier editor instance are dropped here.
        viewsList.clear();
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        // FindByID also sets tvSlideCount to "2", which the slide totals below parse.
        this.FindByID();

        folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name);
        // The first slide, if present, is shown right away.
        File ffile = new File(folderPath + "/tmp/frame_00001.jpg");
        if (ffile.exists()) {
            ivPreview.setImageBitmap(BitmapFactory.decodeFile(ffile.getAbsolutePath()));
        }

        // For example, width 1080 gives 1080 - 16200 / 480 = 1080 - 33 = 1047.
        frameWidth = Utils.width - (Utils.width * 15 / 480);

        if (bArr != null) {
            if (bArr.size() > 0) {
                bArr.clear();
            }
        } else {
            bArr = new ArrayList<Bitmap>();
        }

        // pd stays null until encoding starts, so totals are only computed before processing. With
        // the default 2 s and 5 slides this shows "5 Slides", "10 Seconds" and "10 Sec", and sets
        // totalSecond to 10.
        if (pd == null && bArr != null && bArr.size() <= 0) {
            getSelectionListtoDisplay();
            int noofslide = bArr.size();

            int duration = Integer.parseInt(tvSlideCount.getText().toString());

            tvNoofSlide.setText(noofslide + " Slides");
            tvSlideDuration.setText((duration * noofslide) + " Seconds");
            tvSlideCountDesc.setText((duration * noofslide) + " Sec");
            totalSecond = (duration * noofslide);
        }
        getSelectionListtoDisplay();


    }

    @Override
    protected void onResume() {

        super.onResume();
        // folderPath is restored to the app folder if it was left empty.
        if (folderPath == null || folderPath.equals("")) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name);
        }

        // Reloads the slides and totals when bArr is empty and no encoding has started.
        if (pd == null && bArr != null && bArr.size() <= 0) {
            getSelectionListtoDisplay();
            int noofslide = bArr.size();

            int duration = Integer.parseInt(tvSlideCount.getText().toString());

            tvNoofSlide.setText(noofslide + " Slides");
            tvSlideDuration.setText((duration * noofslide) + " Seconds");
            tvSlideCountDesc.setText((duration * noofslide) + " Sec");
            totalSecond = (duration * noofslide);
        }

    }

    /**
     * Binds the views and their listeners. The other methods touch these fields, so this runs in
     * onCreate right after setContentView, before any of them.
     */
    private void FindByID() {


        lnr_sticker = (LinearLayout) findViewById(R.id.lnr_sticker);
        sticker_list = (HorizontalScrollView) findViewById(R.id.sticker_list);

        hsFilterList = (HorizontalScrollView) findViewById(R.id.hsFilterList);

        lnr_birthdayicon = (LinearLayout) findViewById(R.id.lnr_birthdayicon);
        btnbirthday_back = (ImageButton) findViewById(R.id.btnbirthday_back);
        imgbtn_birthdayframe = (ImageButton) findViewById(R.id.imgbtn_birthdayframe);
        imgbtn_birthdaysticker = (ImageButton) findViewById(R.id.imgbtn_birthdaysticker);
        btnmore_birthdaysticker = (ImageButton) findViewById(R.id.btnmore_birthdaysticker);

        imgbtn_birthdaysticker.setOnClickListener(ClickBirthdaySticker);
        imgbtn_birthdayframe.setOnClickListener(ClickBirthdayFrame);
        btnbirthday_back.setOnClickListener(ClickBirthdayBack);

        llHsList = (LinearLayout) findViewById(R.id.llhsList);
        flPreview = (FrameLayout) findViewById(R.id.flPreview);
        slide_frame = (ImageView) findViewById(R.id.slide_frame);
        toolbarTitle = (CustomTextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.create_movie_title));
        ivBtnBack = (ImageButton) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(onclickBack);
        ivBtnNext = (ImageButton) findViewById(R.id.ivBtnNext);
        ivBtnNext.setOnClickListener(onclickNext);
        openDialog = (LinearLayout) findViewById(R.id.openDialog);
        // Tapping the slide-time row stops the preview and pauses the music before opening the
        // dialog.
        openDialog.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPlay) {
                    lastImageIndex = -1;
                    animate(ivPreview, lastImageIndex, false);
                    ivBtnPreview.setImageResource(R.drawable.video_play);
                }
                if (mPlayer != null) {
                    mDuration = mPlayer.getDuration();
                    ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    }
                }

                openSlideTime();
            }
        });

        /** Observer to update height of FrameLayout with respect to screen width **/
        final ViewTreeObserver observer = flPreview.getViewTreeObserver();
        // On the first layout pass, sets flPreview's height to its width, making the preview
        // square. The listener then removes itself, so its own requestLayout does not trigger it
        // again.
        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Log.e("", "width == " + flPreview.getWidth());
                flPreview.getLayoutParams().height = flPreview.getWidth();
                flPreview.requestLayout();
                flPreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        ivPreview = (ImageView) findViewById(R.id.ivPreview);
        ivBtnPreview = (ImageButton) findViewById(R.id.ivBtnPreview);
        ivBtnPreview.setOnClickListener(onclickPreview);

        tvNoofSlide = (CustomTextView) findViewById(R.id.tvNoofSlide);
        tvSlideDuration = (CustomTextView) findViewById(R.id.tvSlideDuration);
        llSlideDetail = (LinearLayout) findViewById(R.id.llSlideDetail);
        llSlideDetail.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        llSlideDetail.setPadding(Utils.dpToPx(16), 0, 0, 0);

        tvSlideCount = (CustomTextView) findViewById(R.id.tvSlideCount);
        // Default of 2 seconds per slide. animate, the totals and the encoding all read this text.
        tvSlideCount.setText("2");
        tvSlideCountDesc = (CustomTextView) findViewById(R.id.tvSlideCountDesc);
        ivBtnAddMusic = (ImageButton) findViewById(R.id.ivBtnAddMusic);
        ivBtnAddMusic.setOnClickListener(onclickAddMusic);
        llMusicView = (LinearLayout) findViewById(R.id.llMusicView);
        tvMusicTitle = (CustomTextView) findViewById(R.id.tvMusicTitle);
        ivBtnMusicClear = (ImageButton) findViewById(R.id.ivBtnMusicClear);
        ivBtnMusicClear.setOnClickListener(onclickMusicClear);
        ivBtnMusicPlay = (ImageButton) findViewById(R.id.ivBtnMusicPlay);
        ivBtnMusicPlay.setOnClickListener(onclickMusicPlay);
        videoSliceSeekBar = (VideoSliceSeekBar) findViewById(R.id.seek_bar);
        tvSeekLeft = (CustomTextView) findViewById(R.id.tvSeekLeft);
        tvSeekRight = (CustomTextView) findViewById(R.id.tvSeekRight);
        ivBtnCleraFilter = (ImageButton) findViewById(R.id.ivBtnCleraFilter);
        ivBtnCleraFilter.setOnClickListener(onclickFrameCancel);
        btnmore = (ImageButton) findViewById(R.id.btnmore);

        // Opens the online theme list; its result rebuilds the frame strip.
        btnmore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(), OnlineListThemeActivity.class);
                startActivityForResult(in, RESULT_FROM_DOWNLOAD_THEME);


            }
        });
    }

    /**
     * Reloads bArr from tmp's frame_00* files in name order, skipping frame_00000.jpg. Each file
     * is decoded twice: first for its bounds only, then with calculateInSampleSize against the
     * screen size. Any exception ends the load silently, keeping the slides read so far.
     */
    private void getSelectionListtoDisplay() {

        try {
            int screenheight = Utils.getScreenHeight();
            int screenwidth = Utils.getScreenWidth();

            String tmppath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name) + "/tmp";

            if (bArr != null && bArr.size() > 0) {
                bArr.clear();
            }

            File appimages = new File(tmppath);
            if (appimages.exists()) {
                FilenameFilter filter = new MyFileNameFilter();
                File[] files = appimages.listFiles(filter);
                if (files != null) {
                    Arrays.sort(files);
                    int fileslength = files.length;
                    if (fileslength > 0) {

                        for (int i = 0; i < fileslength; i++) {

                            if (!files[i].getName().equals("frame_00000.jpg")) {

                                BitmapFactory.Options options = new Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(files[i].getAbsolutePath(), options);
                                options.inSampleSize = calculateInSampleSize(options, screenwidth, screenheight);
                                options.inJustDecodeBounds = false;
                                bArr.add(BitmapFactory.decodeFile(files[i].getAbsolutePath(), options));

                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows one slide and chains to the next when its animation ends. The fade-in is instant, the
     * slide holds for the slide time in ms (2 s gives 2000), then fades out over 1 ms. With 3
     * slides and lastImageIndex at -1: animate(0) shows slide 0, and its end sets lastImageIndex
     * to 0 and calls animate(1), and so on. After slide 2, the end path rewinds the music to the
     * left thumb, resets the state and shows slide 0.
     */
    private void animate(final ImageView imageView, final int imageIndex, final boolean forever) {

        int fadeInDuration = 0; // Configure time values here
        float timeMillis = Float.parseFloat(tvSlideCount.getText().toString());
        int timeBetween = (int) (timeMillis * 1000);
        int fadeOutDuration = 1;

        imageView.setVisibility(View.INVISIBLE);
        imageView.setScaleType(ScaleType.FIT_XY);
        ivPreview.setScaleType(ScaleType.FIT_XY);
        // A call whose imageIndex equals lastImageIndex is the stop or pause form. It shows slide
        // lastImageIndex + 1 and, when it ends, shows that slide again without advancing. With
        // both at -1, this is slide 0.
        if (lastImageIndex != imageIndex) {
            if (bArr.size() > 0) {
                imageView.setImageBitmap(bArr.get(imageIndex));
            }
        } else {
            if (bArr.size() > 0) {
                imageView.setImageBitmap(bArr.get(imageIndex + 1));
            }
        }

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(fadeInDuration);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(fadeInDuration + timeBetween);
        fadeOut.setDuration(fadeOutDuration);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setRepeatCount(1);
        imageView.setAnimation(animation);

        animation.setAnimationListener(new AnimationListener() {
            public void onAnimationEnd(Animation animation) {

                // Advances while a next slide exists. forever would restart at 0, but every caller
                // in this class passes false.
                if (lastImageIndex != imageIndex) {
                    if (bArr != null && (bArr.size() - 1) > imageIndex) {
                        lastImageIndex = imageIndex;
                        animate(imageView, imageIndex + 1, forever);
                    } else {
                        if (forever != false)
                            animate(imageView, 0, forever);

                        if (mPlayer != null) {
                            if (mPlayer.isPlaying()) {
                                mPlayer.pause();
                                ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                                mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                            }
                        }
                        lastImageIndex = -1;
                        isPlay = false;
                        ivBtnPreview.setImageResource(R.drawable.video_play);
                        ivPreview.setVisibility(View.VISIBLE);
                        if (bArr != null && bArr.size() > 0) {
                            ivPreview.setImageBitmap(bArr.get(0));
                        }
                        ivPreview.setVisibility(View.VISIBLE);
                    }
                } else {

                    ivPreview.setVisibility(View.VISIBLE);
                    if (bArr != null && bArr.size() > 0) {
                        ivPreview.setImageBitmap(bArr.get(lastImageIndex + 1));
                    }
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

    }

    /**
     * Formats ms as minutes:seconds; 125000 gives "02:05". Minutes do not wrap at an hour, so
     * 3725000 gives "62:05".
     */
    private String formatTimeUnit(long millis) throws ParseException {
        String formatted = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        return formatted;
    }

    Handler handler = new Handler();
    /**
     * Posted two seconds after encoding ends. It closes the progress dialog, opens
     * VideoViewActivity on outputPath with the "vmaker" marker under clear-top, and finishes this
     * activity.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            handler.removeCallbacks(runnable);
            Intent in = new Intent(VideoMakerActivity.this, VideoViewActivity.class);
            in.putExtra("videourl", outputPath);
            in.putExtra("fromactivity", "vmaker");
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
            finish();
        }
    };

    OnClickListener onclickPreview = new OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // If music is already playing while the preview is stopped, the track is rewound to
            // the trimmed start.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {

                    ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                    if (lastImageIndex == -1)
                        mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                }
            }

            // While playing, both the slides and the music pause. Calling animate with
            // lastImageIndex shows the next slide and holds it.
            if (isPlay) {

                isPlay = false;
                if (bArr.size() > 0) {
                    ivBtnPreview.setImageResource(R.drawable.video_play);
                    animate(ivPreview, lastImageIndex, false);
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                        }
                    }
                }

            } else {
                // While stopped, playback resumes at the slide after lastImageIndex (slide 0 from
                // -1). The music restarts from the left thumb only if its position is 0, otherwise
                // it continues, and the observer starts tracking it.
                if (bArr.size() > 0) {

                    isPlay = true;
                    ivBtnPreview.setImageResource(R.drawable.video_pause);
                    animate(ivPreview, lastImageIndex + 1, false);
                    if (mPlayer != null) {
                        if (mPlayer.getCurrentPosition() == 0) {
                            mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                        }
                        mPlayer.start();
                        videoSliceSeekBar
                                .videoPlayingProgress(mPlayer.getCurrentPosition());
                        videoStateObserver.startVideoProgressObserving();
                    }
                }
            }
        }
    };

    OnClickListener onclickAddMusic = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
                ivBtnPreview.setImageResource(R.drawable.video_play);
                ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                isPlay = false;
            }

            // The current player is stopped and released, because onActivityResult builds a new
            // one for the chosen track.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }

            Intent intentmusic = new Intent(VideoMakerActivity.this, AudioSelectH.class);
            startActivityForResult(intentmusic, RESULT_FROM_MUSIC);
        }
    };

    OnClickListener onclickMusicPlay = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Plays or pauses the track alone, after stopping a running slide preview. Each start
            // seeks to the left thumb, so playback begins at the trimmed start.
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
                ivBtnPreview.setImageResource(R.drawable.video_play);
                isPlay = false;

                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                        mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                        // setSliceBlocked(false) and removeVideoStatusThumb put the seek bar back
                        // into trimming mode.
                        videoSliceSeekBar.setSliceBlocked(false);
                        videoSliceSeekBar.removeVideoStatusThumb();
                    }
                }
            }

            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                    videoSliceSeekBar.setSliceBlocked(false);
                    videoSliceSeekBar.removeVideoStatusThumb();
                } else {
                    mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                    mPlayer.start();
                    videoSliceSeekBar
                            .videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
                    videoStateObserver.startVideoProgressObserving();
                    ivBtnMusicPlay.setImageResource(R.drawable.btn_music_pause);
                }
            }
        }
    };

    OnClickListener onclickMusicClear = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
                ivBtnPreview.setImageResource(R.drawable.video_play);
                isPlay = false;
            }
            // Pausing before release stops the sound; mPlayer set to null makes every later music
            // branch skip the player.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                mPlayer.release();
                mPlayer = null;
            }

            ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
            // Resets the trim and progress thumbs to the start for the next track.
            videoSliceSeekBar.setLeftProgress(0);
            videoSliceSeekBar.videoPlayingProgress(0);
            videoSliceSeekBar.setSliceBlocked(false);
            videoSliceSeekBar.removeVideoStatusThumb();

            llMusicView.setVisibility(View.GONE);
            ivBtnAddMusic.setVisibility(View.VISIBLE);
            // The false flag makes ProcessVideoAsync build its video-only command.
            PreferenceManager.setisMusic(false);
        }
    };

    OnClickListener onclickBack = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Progress dialog for encoding. It stays null until processVideoCreate runs, so onCreate and
     * onResume use it to tell whether encoding has started.
     */
    ProgressDialog pd = null;
    /**
     * length takes the slide count from getFileList when bArr was empty; processVideoCreate resets
     * length and i.
     */
    int length = 0;
    int i = 1;

    OnClickListener onclickNext = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Stops the preview and the music, keeping the track length in mDuration for
            // ProcessVideoAsync, then asks for the movie name.
            if (isPlay) {
                lastImageIndex = -1;
                animate(ivPreview, lastImageIndex, false);
                ivBtnPreview.setImageResource(R.drawable.video_play);
            }

            if (mPlayer != null) {
                mDuration = mPlayer.getDuration();
                ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }
            openStoryNameDialog();

        }
    };

    /**
     * Returns a power of two that starts at 2, even for an image smaller than the request. It
     * doubles while both halved sides, divided by it, exceed the request. A 6000 x 8000 image for
     * 720 x 1280 gives halves 3000 and 4000; 4000 / 2 = 2000 > 1280 and 3000 / 2 = 1500 > 720, so
     * it becomes 4; then 4000 / 4 = 1000 stops it at 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 2;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Fills fileList from tmp's frame_00* files, skipping frame_00000.jpg. processVideoCreate
     * takes length from its size when no preview slides are loaded.
     */
    private void getFileList() {
        fileList = new ArrayList<String>();
        String tmppath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name) + "/tmp";
        File appimages = new File(tmppath);
        if (appimages.exists()) {
            FilenameFilter filter = new MyFileNameFilter();
            File[] files = appimages.listFiles(filter);
            if (files != null) {
                int fileslength = files.length;
                if (fileslength > 0) {
                    for (int i = 0; i < fileslength; i++) {
                        if (!files[i].getName().equals("frame_00000.jpg")) {
                            fileList.add(files[i].getAbsolutePath());
                        }

                    }
                }
            }
        }
    }

    /**
     * Deletes every file directly in tmp whose name starts with name.
     */
    private void deleteCoverImage(String name) {
        String tmppath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name) + "/tmp";
        File file = new File(tmppath);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith(name)) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes the .jpg and .png files directly inside path; subfolders and other files stay.
     */
    private void removeFrameImage(String path) {

        File appimages = new File(path);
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
     * Like removeFrameImage, but keeps images whose names start with "crop". onBackPressed uses it
     * when returning to image selection.
     */
    private void removeFrameImageNoCrop(String path) {
        File appimages = new File(path);
        if (appimages.exists()) {
            File[] files = appimages.listFiles();
            if (files != null) {
                for (File f : files) {
                    if ((f.getName().endsWith(".jpg") || f.getName().endsWith(".png"))
                            && (!f.getName().startsWith("crop"))) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Dialog for setting the seconds per slide, showing the first slide as a thumbnail.
     */
    private void openSlideTime() {
        final Dialog dialog = new Dialog(mContext, R.style.AppDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.dialog_get_slide_time);

        LayoutParams lp = new LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        // On screens at least 720 px wide the dialog is 320 dp wide. Narrower screens use full
        // width with an 8 dp margin, divided by the screen width because horizontalMargin is a
        // fraction of it.
        if (Utils.getScreenWidth() >= 720) {
            lp.width = Utils.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = (float) Utils.dpToPx(8) / Utils.getScreenWidth();
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        final EditText time = (EditText) dialog.findViewById(R.id.edtTime);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        String filefolder = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name) + "/tmp";

        ImageView ivStory = (ImageView) dialog.findViewById(R.id.ivStoryThumb);
        try {
            File file = new File(filefolder, "frame_00001.jpg");
            // Without a first slide there is nothing to edit, so onBackPressed returns to image
            // selection.
            if (!file.exists()) {
                onBackPressed();
            }
            ivStory.setImageBitmap(BitmapFactory.decodeFile(filefolder + "/frame_00001.jpg"));
        } catch (Exception e) {

        }


        CustomTextView tvCancel = (CustomTextView) dialog.findViewById(R.id.tvCancel);

        CustomTextView tvSave = (CustomTextView) dialog.findViewById(R.id.tvSave);
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvSave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (time.getText().length() == 0) {
                    Toast.makeText(mContext, "Please enter slide time.", Toast.LENGTH_SHORT).show();
                    return;
                }
                int times = Integer.parseInt("" + time.getText());
                // Accepts values from 1 to 100. The new value then drives the totals: 4 slides at
                // 5 s give "20 Seconds" and totalSecond 20.
                if (times > 0 && times <= 100) {
                    tvSlideCount.setText(time.getText());
                    if (bArr != null) {
                        int noofslide = bArr.size();

                        int duration = Integer.parseInt(tvSlideCount.getText().toString());

                        tvNoofSlide.setText(noofslide + " Slides");
                        tvSlideDuration.setText((duration * noofslide) + " Seconds");
                        tvSlideCountDesc.setText((duration * noofslide) + " Sec");
                        totalSecond = (duration * noofslide);
                    }

                    dialog.dismiss();
                } else {
                    Toast.makeText(mContext, "Slide time should be between 1 and 100.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows a progress dialog that cannot be cancelled and releases the player, keeping its length
     * in mDuration. It builds outputPath as the output folder plus the name and ".mp4", picks the
     * input folder, then starts ProcessVideoAsync.
     */
    private void processVideoCreate(String storyname) {

        pd = new ProgressDialog(mContext, R.style.AppDialogTheme);
        pd.setMessage("Creating your Love Movie.. ");
        pd.setCancelable(false);
        pd.show();

        if (mPlayer != null) {
            mDuration = mPlayer.getDuration();
            mPlayer.release();
            mPlayer = null;
        }

        // The movie goes in the folder that folderPath names at this point. folderPath is pointed
        // at the frames' input folder further down.
        outputPath = folderPath;

        File file = new File(outputPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        outputPath = file.getAbsolutePath() + "/" + storyname + ".mp4";

        length = 0;
        processCnt = 0;
        i = 1;
        // Preview bitmaps are dropped before encoding. Without them, the tmp file list gives the
        // slide count.
        if (bArr != null && bArr.size() > 0) {
            userSec = tvSlideCount.getText() + "";

            bArr.clear();
            bArr = null;
        } else {
            getFileList();
            length = fileList.size();
            userSec = tvSlideCount.getText() + "";
        }

        // Slides composed by ProcessImage or ProcessImage_AddSticker were written to temp; plain
        // slides are read from tmp.
        if (Utils.framePostion != -1) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name) + "/temp";
        } else if (viewsList.size() != 0) {

            folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name) + "/temp";
        } else {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name) + "/tmp";
        }

        new ProcessVideoAsync().execute();

    }

    /**
     * Asks for the movie name, prefilled with "My Movie " and the current time. It then routes to
     * a compose task or straight to encoding.
     */
    private void openStoryNameDialog() {
        final Dialog dialog = new Dialog(mContext, R.style.AppDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.dialog_story_caption);

        LayoutParams lp = new LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        if (Utils.getScreenWidth() >= 720) {
            lp.width = Utils.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = (float) Utils.dpToPx(8) / Utils.getScreenWidth();
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final EditText edName = (EditText) dialog.findViewById(R.id.edStoryName);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH mm ss");
        String formattedDate = dateFormat.format(calendar.getTime());

        edName.setText("My Movie " + formattedDate);
        edName.selectAll();
        edName.requestFocus();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        String filefolder = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name) + "/tmp";

        ImageView ivStory = (ImageView) dialog.findViewById(R.id.ivStoryThumb);
        try {
            File file = new File(filefolder, "frame_00001.jpg");
            if (!file.exists()) {
                onBackPressed();
            }
            ivStory.setImageBitmap(BitmapFactory.decodeFile(filefolder + "/frame_00001.jpg"));
        } catch (Exception e) {

        }


        CustomTextView tvCancel = (CustomTextView) dialog.findViewById(R.id.tvCancel);

        CustomTextView tvSave = (CustomTextView) dialog.findViewById(R.id.tvSave);
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvSave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                storyname = "" + edName.getText();

                boolean isContinue = true;
                if (storyname.equals("")) {
                    Toast.makeText(mContext, "Please Enter Story Name.", Toast.LENGTH_SHORT).show();
                    edName.setFocusable(true);
                    edName.setSelected(true);
                    isContinue = false;
                } else {
                    // A name whose .mp4 already exists in folderPath is refused, because ffmpeg's
                    // -y would replace that file.
                    File file = new File(folderPath, storyname + ".mp4");
                    if (file.exists()) {
                        Toast.makeText(mContext, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
                        edName.setFocusable(true);
                        edName.setSelected(true);
                        isContinue = false;
                    }
                }

                if (isContinue) {
                    dialog.dismiss();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                    // A chosen frame comes first: ProcessImage composes the frame and any
                    // stickers. Stickers alone use ProcessImage_AddSticker. With neither, the tmp
                    // slides are encoded as they are.
                    if (Utils.framePostion != -1) {
                        Log.e("", " === process image ===");
                        new ProcessImage().execute();
                    } else if (viewsList.size() != 0) {
                        Log.e("", " === video create ===");
                        new ProcessImage_AddSticker().execute();
                    } else {
                        processVideoCreate(storyname);
                    }
                }
            }
        });

        dialog.show();
    }


    /**
     * Background pass that redraws each slide with the chosen frame and stickers and saves it to
     * temp, numbered by index. It then starts encoding from onPostExecute on the UI thread.
     */
    class ProcessImage extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // fileList is refilled, sorted, when a frame is chosen; otherwise the list from an
            // earlier fill is used.
            if (selectedFrame > -1) {

                String tmppath = Environment.getExternalStorageDirectory().getPath() + "/"
                        + getResources().getString(R.string.app_folder_name) + "/tmp";
                getFileList(tmppath);

            }
            int length = fileList.size();
            int screenwidth = Utils.getScreenWidth();
            for (int i = 0; i < length; i++) {

                // Bounds are read first so the full decode can be sampled down toward a
                // screen-width square.
                BitmapFactory.Options options = new Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileList.get(i), options);
                options.inSampleSize = BitmapCompression.calculateInSampleSize(options, screenwidth, screenwidth);
                options.inJustDecodeBounds = false;
                // Utils.bitmap carries each slide into createScaledImage, then carries the
                // composed result into saveImage.
                Utils.bitmap = BitmapFactory.decodeFile(fileList.get(i), options);

                if (Utils.framePostion > -1) {
                    Utils.bitmap = createScaledImage(true, false);
                } else {
                    Utils.bitmap = createScaledImage(false, false);
                }
                // The loop index becomes the file number, so the sorted order is kept: the third
                // slide is saved as frame_00002.jpg.
                saveImage(i, true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            processVideoCreate(storyname);
        }

    }

    /**
     * Same pass as ProcessImage for stickers without a frame, using createScaledImage_Sticker.
     * fileList is always refilled from tmp.
     */
    class ProcessImage_AddSticker extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            String tmppath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name) + "/tmp";
            getFileList(tmppath);

            int length = fileList.size();
            int screenwidth = Utils.getScreenWidth();
            for (int i = 0; i < length; i++) {
                BitmapFactory.Options options = new Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileList.get(i), options);
                options.inSampleSize = BitmapCompression.calculateInSampleSize(options, screenwidth, screenwidth);
                options.inJustDecodeBounds = false;
                Utils.bitmap = BitmapFactory.decodeFile(fileList.get(i), options);
                Utils.bitmap = createScaledImage_Sticker(false, false);

                saveImage(i, true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            processVideoCreate(storyname);
            Log.e("", "== onprocess image add frame ==");
        }
    }

    /**
     * Runs the ffmpeg executable whose path FileUtils.getFFmpeg returns as a child process over
     * folderPath's frame images. Each stderr line goes to the progress parser.
     */
    class ProcessVideoAsync extends AsyncTask<Void, Void, Boolean> {
        String[] args = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Input rate "1/" + userSec shows each image for userSec seconds; "1/2" holds each for
            // 2 s. Output is 2 fps H.264 in yuv420p with the ultrafast preset.
            if (!PreferenceManager.getisMusic()) {
                args = new String[]{FileUtils.getFFmpeg(VideoMakerActivity.this), "-y", "-r",
                        "1/" + userSec, "-i", folderPath + "/frame_%5d.jpg", "-vcodec",
                        "libx264", "-r", "2", "-pix_fmt", "yuv420p", "-preset", "ultrafast", outputPath};
            } else {

                // With music, the audio input starts at the left thumb in whole seconds (65400 ms
                // gives 65). It is mapped as the second stream and encoded as AAC. "10 Seconds"
                // gives 10000 ms. A track at least that long adds -shortest, so the output stops
                // with the slides.
                int duration = Integer
                        .parseInt("" + tvSlideDuration.getText().toString().replace(" Seconds", "")) * 1000;
                if (mDuration < duration) {
                    args = new String[]{FileUtils.getFFmpeg(VideoMakerActivity.this), "-y", "-r",
                            "1/" + userSec, "-i", folderPath + "/frame_%5d.jpg", "-ss",
                            "" + (videoSliceSeekBar.getLeftProgress() / 1000), "-i",
                            audioPath, "-map", "0:0", "-map", "1:0", "-vcodec", "libx264",
                            "-acodec", "aac", "-r", "2", "-pix_fmt", "yuv420p", "-strict",
                            "experimental", "-preset", "ultrafast", outputPath};
                } else {
                    args = new String[]{FileUtils.getFFmpeg(VideoMakerActivity.this), "-y", "-r",
                            "1/" + userSec, "-i", folderPath + "/frame_%5d.jpg", "-ss",
                            "" + (videoSliceSeekBar.getLeftProgress() / 1000), "-i",
                            audioPath, "-map", "0:0", "-map", "1:0", "-vcodec", "libx264",
                            "-acodec", "aac", "-r", "2", "-pix_fmt", "yuv420p", "-strict",
                            "experimental", "-shortest", "-preset", "ultrafast", outputPath};
                }

            }

            System.gc();
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(args);
                // Reads stderr until the process ends. Each line goes to durationToProgress, which
                // posts the percentage to the dialog.
                while (!Util.isProcessCompleted(process)) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getErrorStream()));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        Log.e("process", line);
                        durationToProgress(line);

                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The process is destroyed in every case, including after an IOException.
                Util.destroyProcess(process);

            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Deletes the input images in folderPath and in its temp child and resets the counter.
            // It asks the media scanner to index the new file, then opens the player after 2000
            // ms.
            removeFrameImage(folderPath);
            PreferenceManager.setCounter(0);
            MediaScannerConnection.scanFile(VideoMakerActivity.this, new String[]{outputPath}, new String[]{"mp4"},
                    null);
            handler.postDelayed(runnable, 2000);

            removeFrameImage(folderPath + "/temp");

        }

    }

    /**
     * Parses one ffmpeg stderr line. "time=00:01:05.50" gives 0*3600 + 1*60 + 5.50 = 65.5 s. With
     * totalSecond 20 the result is 327, since the value is not capped here. Lines without "time="
     * return the last progress.
     */
    private int durationToProgress(String input) {
        int progress = 0;
        Pattern pattern = Pattern.compile(timeRe);
        Matcher matcher = pattern.matcher(input);
        int SECOND = 1;
        int MINUTE = SECOND * 60;
        int HOUR = MINUTE * 60;
        if (!TextUtils.isEmpty(input) && input.contains("time=")) {
            while (matcher.find()) {
                String time = matcher.group();
                String temp = time.substring(time.lastIndexOf('=') + 1);
                String[] splitTime = temp.split(":");
                final float seconds = ((Float.valueOf(splitTime[0]) * HOUR) + (Float.valueOf(splitTime[1]) * MINUTE)
                        + Float.valueOf(splitTime[2]));
                Log.e("time", "totalSecond:" + seconds);
                progress = (int) ((100 * seconds) / totalSecond);

                updateProgress(seconds);

            }
            // Each match overwrites progress, so the last time stamp on a line is the one kept.
            last = progress;
        } else {
            progress = last;
            Log.e("time", "not contain time " + input);
        }
        return progress;
    }

    private void updateProgress(final float time) {

        // Posts to the main looper because the dialog is updated from the encoding thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {

                // Shown percentage is elapsed time over totalSecond plus 15, capped at 100. 5 s
                // of 20 shows 40%; 18 s of 20 would be 105 and shows 100%.
                percent = ((time * 100.0) / totalSecond);
                if ((percent + 15) > 100) {
                    percent = 100;
                } else {
                    percent += 15;
                }
                pd.setMessage("Creating your Love Movie.. " + String.format("%.0f", percent) + "%");
            }
        });

    }

    @Override
    public void onBackPressed() {
        // A running preview is stopped and shows slide 0 before leaving.
        if (isPlay) {
            lastImageIndex = -1;
            animate(ivPreview, lastImageIndex, false);
            ivBtnPreview.setImageResource(R.drawable.video_play);
            isPlay = false;
        }

        // In the editor's main state, the player is released and tmp images are deleted except
        // those starting with "crop". folderPath goes back to tmp, and SelectImageActivity opens
        // with scaletype under clear-top.
        if (backPage == 99) {
            if (mPlayer != null) {
                ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
            String tmppath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name) + "/tmp";
            folderPath = tmppath;
            removeFrameImageNoCrop(tmppath);
            Intent in = new Intent(this, SelectImageActivity.class);
            in.putExtra("scaletype", scaletype);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
        } else {
            // Any other state only pauses the music at the left thumb and returns to 99.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                    mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                }
            }

            backPage = 99;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_FROM_MUSIC:
                    // For a new track, a player is created for audioPath and prepared
                    // synchronously. Exceptions are only logged, and the setup below continues.
                    audioPath = data.getStringExtra("audiopath");
                    tvMusicTitle.setText("" + data.getStringExtra("audioname"));
                    if (mPlayer != null) {
                        mPlayer = null;
                    }
                    mPlayer = new MediaPlayer();
                    try {
                        mPlayer.setDataSource(audioPath);
                        mPlayer.prepare();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mPlayer.setOnPreparedListener(new OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Moving the left thumb (selected thumb 1) seeks the player there and
                            // stops both the preview and the music. Every change records the trim
                            // range in videoPlayerState and updates the mm:ss labels.
                            videoSliceSeekBar
                                    .setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {

                                        @Override
                                        public void SeekBarValueChanged(int leftThumb, int rightThumb) {
                                            if (videoSliceSeekBar.getSelectedThumb() == 1) {
                                                if (mPlayer != null) {
                                                    mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                                                }
                                                if (isPlay) {
                                                    lastImageIndex = -1;
                                                    animate(ivPreview, lastImageIndex, false);
                                                    ivBtnPreview.setImageResource(R.drawable.video_play);
                                                    isPlay = false;
                                                }

                                                if (mPlayer != null) {
                                                    if (mPlayer.isPlaying()) {
                                                        mPlayer.pause();
                                                        ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                                                        videoSliceSeekBar.setSliceBlocked(false);
                                                        videoSliceSeekBar.removeVideoStatusThumb();
                                                        mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                                                    }
                                                }

                                            }
                                            videoPlayerState.setStart(leftThumb);
                                            videoPlayerState.setStop(rightThumb);
                                            try {
                                                tvSeekLeft.setText("" + formatTimeUnit(leftThumb));
                                                tvSeekRight.setText("" + formatTimeUnit(rightThumb));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            // The range spans the whole track, from 0 to its length in ms.
                            videoSliceSeekBar.setMaxValue(mp.getDuration());
                            videoSliceSeekBar.setLeftProgress(0);
                            videoSliceSeekBar.setRightProgress(mp.getDuration());
                        }
                    });

                    // At the end of the track, it rewinds to the trimmed start and restores the
                    // play icon.
                    mPlayer.setOnCompletionListener(new OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            mPlayer.seekTo(videoSliceSeekBar.getLeftProgress());
                            videoSliceSeekBar.setSliceBlocked(false);
                            videoSliceSeekBar.removeVideoStatusThumb();
                            ivBtnMusicPlay.setImageResource(R.drawable.btn_music_play);
                        }
                    });

                    try {
                        tvSeekRight.setText("" + formatTimeUnit(mPlayer.getDuration()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    ivBtnAddMusic.setVisibility(View.GONE);
                    llMusicView.setVisibility(View.VISIBLE);
                    // setisMusic(true) makes ProcessVideoAsync add the audio input.
                    PreferenceManager.setisMusic(true);
                    break;
                case RESULT_FROM_DOWNLOAD_THEME:

                    // isResult makes the rebuilt strip select the downloaded frame in its
                    // onPostExecute.
                    isResult = true;
                    framesHsTask = new addFrameThumbToHs();
                    framesHsTask.execute();


                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Handler loop that tracks playback. Each message moves the seek bar's status thumb to the
     * player position. While the track plays and is before the right thumb, it posts the next
     * check after 50 ms; otherwise it pauses and leaves tracking mode.
     */
    @SuppressLint("HandlerLeak")
    private class StateObserver extends Handler {
        private boolean alreadyStarted = false;
        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        /**
         * alreadyStarted stops a second loop from starting while a message is pending.
         * handleMessage clears it, and observerWork calls back here 50 ms later to send the next
         * one.
         */
        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {

            // Cleared before the check so the next startVideoProgressObserving call can send
            // again.
            alreadyStarted = false;
            if (mPlayer != null) {
                videoSliceSeekBar.videoPlayingProgress(mPlayer.getCurrentPosition());
                if (mPlayer.isPlaying()
                        && mPlayer.getCurrentPosition() < videoSliceSeekBar.getRightProgress()) {
                    postDelayed(observerWork, 50);
                } else {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    }
                    videoSliceSeekBar.setSliceBlocked(false);
                    videoSliceSeekBar.removeVideoStatusThumb();
                }
            }

        }
    }

    private class addFrameThumbToHs extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Views and parallel lists are cleared in onPreExecute, on the UI thread, before the
            // background refill.
            if (llHsList.getChildCount() > 0) {
                llHsList.removeAllViews();
            }
            hsViewsList.clear();
            ivThumbEffect = new ArrayList<LinearLayout>();
            list.clear();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            names = getNames("frames");

            for (String path : names) {
                list.add(new HsItem("assets://" + path, path, true));
            }

            // Downloaded frames are stored as a frame.png inside one folder each. Creating the
            // folder first lets listFiles return an empty list for it.
            File root = new File(VideoMakerActivity.this.getFilesDir() + "/" + "VideoFrame");
            if (!root.exists()) {
                root.mkdirs();
            }

            File[] localList = root.listFiles();
            for (File path : localList) {

                list.add(new HsItem("file://" + path.getPath() + "/" + "frame.png", path.getName(), true));
            }

            int len = list.size();

            for (int i = 0; i < len; i++) {

                // Each thumbnail is built on the UI thread. The runnables run in posting order, so
                // ivThumbEffect and hsViewsList line up with list indexes.
                if (!framesHsTask.isCancelled()) {
                    final int pos = i;

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Thumbnail cells are sized from the clear button plus 20 px.
                            LinearLayout layout = new LinearLayout(getApplicationContext());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ivBtnCleraFilter.getWidth() + 20, ivBtnCleraFilter.getHeight() + 20);
                            layout.setLayoutParams(lp);
                            layout.setGravity(Gravity.CENTER);
                            int hslaypadding = 5, lhslaypadding = 5;
                            layout.setPadding(lhslaypadding, hslaypadding, lhslaypadding, hslaypadding);
                            View child = getLayoutInflater().inflate(R.layout.lay_thumb, null);
                            LinearLayout fl = (LinearLayout) child.findViewById(R.id.llThumb);

                            ImageView iv = (ImageView) child.findViewById(R.id.ivThumb);
                            LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            ivlp.setMargins(6, 6, 8, 8);
                            iv.setLayoutParams(ivlp);

                            final HsItem item = list.get(pos);

                            imageLoader.displayImage(item.path, iv, optsThumb);

                            fl.setTag(pos + "");
                            fl.setOnClickListener(onclickFrameApply);
                            ivThumbEffect.add(fl);

                            layout.addView(child);
                            llHsList.addView(layout);
                            hsViewsList.add((LinearLayout) iv.getParent());

                            // Highlights the chosen frame again after a rebuild.
                            if (pos == selectedFrame) {
                                ((LinearLayout) iv.getParent()).setBackgroundResource(R.drawable.frame_select);
                            } else {
                                ((LinearLayout) iv.getParent()).setBackgroundResource(R.drawable.frame_unselect);
                            }

                        }
                    });
                }

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // After a theme download or a push, the downloaded entry is selected and applied as a
            // local frame. The folder listing has no set order, so it is found by its path.
            if (isResult || Utils.isFromPush) {
                Utils.framePostion = list.size() - 1;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).path.equals("file://" + Utils.onlineFramePath + "/frame.png")) {
                        Utils.framePostion = i;
                    }
                }
                selectedFrame = Utils.framePostion;
                setOfflineFrame();
                isResult = false;
                Utils.isFromPush = false;
            }
        }
    }

    /**
     * Builds the sticker category strip from the "sticker" asset folder. Clicking a thumbnail
     * opens that category through onClickSticker, with its index as IS_TAG.
     */
    private class addFrame_Sticker extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (lnr_sticker.getChildCount() > 0) {
                lnr_sticker.removeAllViews();
            }
            hsViews_sticker.clear();
            ivThumbSticker = new ArrayList<LinearLayout>();
            list_sticker.clear();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            names = getNames("sticker");

            for (String path : names) {

                list_sticker.add(new HsItem("assets://" + path, path, true));
            }

            int len = list_sticker.size();

            for (int i = 0; i < len; i++) {

                if (!frames_sticker.isCancelled()) {
                    final int pos = i;

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            LinearLayout layout = new LinearLayout(getApplicationContext());
                            // Thumbnail cells are sized from the extra sticker button plus 20 px.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    btnmore_birthdaysticker.getWidth() + 20, btnmore_birthdaysticker.getHeight() + 20);
                            layout.setLayoutParams(lp);
                            layout.setGravity(Gravity.CENTER);
                            int hslaypadding = 5, lhslaypadding = 5;
                            layout.setPadding(lhslaypadding, hslaypadding, lhslaypadding, hslaypadding);
                            View child = getLayoutInflater().inflate(R.layout.lay_thumb, null);
                            LinearLayout fl = (LinearLayout) child.findViewById(R.id.llThumb);

                            ImageView iv = (ImageView) child.findViewById(R.id.ivThumb);
                            LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            ivlp.setMargins(6, 6, 8, 8);
                            iv.setLayoutParams(ivlp);

                            final HsItem item = list_sticker.get(pos);

                            imageLoader.displayImage(item.path, iv, optsThumb);

                            fl.setTag(pos + "");
                            fl.setOnClickListener(onClickSticker);
                            ivThumbSticker.add(fl);

                            layout.addView(child);
                            lnr_sticker.addView(layout);
                            hsViews_sticker.add((LinearLayout) iv.getParent());

                        }
                    });
                }

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Builds the sticker strip for category IS_TAG: assets first, then any folders stored under
     * the category's name in the app files directory.
     */
    private class addFrame_Sticker2 extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (lnr_sticker.getChildCount() > 0) {
                lnr_sticker.removeAllViews();
            }
            hsViews_sticker.clear();
            ivThumbSticker = new ArrayList<LinearLayout>();
            list_sticker.clear();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Tags 0 to 5 map to the folder names balloon, cake, flower, heart, love and text.
            if (IS_TAG == 0)
                names = getNames("balloon");

            else if (IS_TAG == 1)
                names = getNames("cake");

            else if (IS_TAG == 2)
                names = getNames("flower");

            else if (IS_TAG == 3)
                names = getNames("heart");

            else if (IS_TAG == 4)
                names = getNames("love");

            else if (IS_TAG == 5)
                names = getNames("text");

            for (String path : names) {

                list_sticker.add(new HsItem("assets://" + path, path, true));
            }

            File root = null;
            if (IS_TAG == 0)
                root = new File(VideoMakerActivity.this.getFilesDir() + "/" + "balloon");

            else if (IS_TAG == 1)
                root = new File(VideoMakerActivity.this.getFilesDir() + "/" + "cake");

            else if (IS_TAG == 2)
                root = new File(VideoMakerActivity.this.getFilesDir() + "/" + "flower");

            else if (IS_TAG == 3)
                root = new File(VideoMakerActivity.this.getFilesDir() + "/" + "heart");

            else if (IS_TAG == 4)
                root = new File(VideoMakerActivity.this.getFilesDir() + "/" + "love");

            else if (IS_TAG == 5)
                root = new File(VideoMakerActivity.this.getFilesDir() + "/" + "text");

            if (!root.exists()) {
                root.mkdirs();
            }

            File[] localList = root.listFiles();
            for (File path : localList) {

                list_sticker.add(new HsItem("file://" + path.getPath() + "/" + "frame.png", path.getName(), true));
            }

            int len = list_sticker.size();

            for (int i = 0; i < len; i++) {

                if (!frames_sticker.isCancelled()) {
                    final int pos = i;

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            LinearLayout layout = new LinearLayout(getApplicationContext());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    btnmore_birthdaysticker.getWidth() + 20, btnmore_birthdaysticker.getHeight() + 20);
                            layout.setLayoutParams(lp);
                            layout.setGravity(Gravity.CENTER);
                            int hslaypadding = 5, lhslaypadding = 5;
                            layout.setPadding(lhslaypadding, hslaypadding, lhslaypadding, hslaypadding);
                            View child = getLayoutInflater().inflate(R.layout.lay_thumb, null);
                            LinearLayout fl = (LinearLayout) child.findViewById(R.id.llThumb);

                            ImageView iv = (ImageView) child.findViewById(R.id.ivThumb);
                            LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            ivlp.setMargins(6, 6, 8, 8);
                            iv.setLayoutParams(ivlp);

                            final HsItem item = list_sticker.get(pos);

                            imageLoader.displayImage(item.path, iv, optsThumb);

                            fl.setTag(pos + "");
                            // Tapping a sticker decodes its asset image and adds a new movable
                            // SingleFingerView over the preview.
                            fl.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    try {

                                        Bitmap bmp = BitmapFactory.decodeStream(getAssets().open(
                                                item.path.replace("assets://", "")));

                                        LayoutInflater inflater = LayoutInflater.from(VideoMakerActivity.this);
                                        // Inflating with flPreview as the root attaches the view
                                        // and returns flPreview, so the new sticker is its last
                                        // child.
                                        FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.raw_image_sticker,
                                                flPreview);

                                        SingleFingerView sfv = (SingleFingerView) frame.getChildAt(frame.getChildCount() - 1);

                                        // The tag and the StickerData index are both the sticker's
                                        // position in viewsList.
                                        sfv.setTag(viewsList.size() + "");
                                        viewsList.add(new StickerData(sfv, viewsList.size()));
                                        selectedPos = viewsList.size() - 1;

                                        stickerBitmap = bmp;

                                        sfv.setDrawable(new BitmapDrawable(bmp));
                                        // Only the new sticker shows its controls.
                                        for (int i = 0; i < viewsList.size(); i++) {
                                            SingleFingerView sfv2 = viewsList.get(i).singlefview;
                                            sfv2.hidePushView();
                                        }
                                        sfv.showPushView();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            ivThumbSticker.add(fl);

                            layout.addView(child);
                            lnr_sticker.addView(layout);
                            hsViews_sticker.add((LinearLayout) iv.getParent());

                        }
                    });
                }

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Scales the bitmap to the given width and height, then rotates it by the given angle.
     */
    public Bitmap Sticker(Bitmap bitmap, int Angle, int width, int height) {

        // Scaling happens before rotating, so width and height are the unrotated size.
        Matrix matrix = new Matrix();

        matrix.postRotate(Angle);

        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        // createBitmap with the matrix returns the rotated bounding box: 100 x 50 turned 90
        // degrees gives 50 x 100, and at 45 degrees the box is larger than the input. Callers draw
        // it with its top-left at the view's x,y.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return rotatedBitmap;

    }

}
