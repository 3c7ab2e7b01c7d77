/*
 * Shows the current photo selection in a draggable grid where the user can reorder, delete,
 * crop-edit or add photos and pick an Original or Fit scale option, then turns every selected
 * photo into a square JPEG frame for the video maker. The selection and crop data live in static
 * collections on Utils (selectImageList, cropSelection, listImgid, listBid), and reorders, deletes
 * and crops are mirrored to the database helper. On Next, control runs as a chain: prepareImage
 * loads one image, saveImageBackground letterboxes it, saveImage writes frame_NNNNN.jpg under
 * folderPath/tmp, and callIntent starts the next image or, after the last, SaveExtraBitmap opens
 * VideoMakerActivity. onCreate must run first, since it initialises the image loader and the views
 * the chain uses.
 */
package man.love.movie.maker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.escrow.editorpack.ImageEditorActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import man.love.movie.maker.PreferenceManager;
import man.love.movie.maker.R;
import man.love.movie.maker.VideoMakerActivity;
import man.love.movie.maker.adapter.CheeseDynamicAdapter;
import man.love.movie.maker.dbhelper.AssetsDataBaseHelper;
import man.love.movie.maker.gridview.DynamicGridView;
import man.love.movie.maker.object.ImageSelect;
import man.love.movie.maker.utils.BitmapCompression;
import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.view.CustomTextView;

public class SelectImageActivity extends Activity
{
    /**
     * Request codes that onActivityResult tells apart: 98 marks a return from the album list
     * (adding photos) and 99 a return from ImageEditorActivity.
     */
    private static final int RESULT_FROM_ADD_ACTIVITY = 98;
    private static final int RESULT_FROM_MOVE_ACTIVITY = 99;

    private DynamicGridView dragGridView;

    ProgressDialog pdProcess;

    Toolbar mToolBar;
    CustomTextView toolbarTitle;
    ImageButton ivBtnAddPhoto, ivBtnBack, ivBtnNext;

    CustomTextView tvPicCounter, tvOptionOriginal, tvOptionFit;
    CheeseDynamicAdapter adapter;
    Context mContext;

    /**
     * Static, so it outlives this instance; onCreate sets it, and onResume, saveImage and
     * SaveExtraBitmap rebuild it from external storage root + "/" + app_folder_name whenever it is
     * null.
     */
    private static String folderPath = null;

    /**
     * Created once by initImageLoader in onCreate; prepareImage calls loadImage on it without a
     * null check, so the export chain needs onCreate to have run.
     */
    ImageLoader imageLoader = null;
    /**
     * Built lazily in onResume; if the constructor throws IOException the trace is printed and the
     * field stays null.
     */
    AssetsDataBaseHelper db = null;

    View.OnClickListener onclickBack = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            onBackPressed();
        }
    };

    /**
     * loopcount is the number of images in the current export run and idx the position of the
     * image being processed; callIntent advances idx and compares it with loopcount.
     */
    int loopcount = 0;
    int idx = 0;
    View.OnClickListener onclickNext = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {

            // Size is read once at click time and drives the whole run, including the progress
            // percentage.
            loopcount = Utils.selectImageList.size();

            // Zero and one image both stop with a toast; export starts only with two or more
            // images.
            if (loopcount == 0) {

                Toast.makeText(mContext,"Select At Least 2 Images For Good Video Story..", Toast.LENGTH_SHORT).show();

            }else if (loopcount==1) {
                Toast.makeText(mContext,"Select At Least 2 Images For Good Video Story.", Toast.LENGTH_SHORT).show();
            }
            else {

                // Resetting both counters makes every run start at image 0 and write
                // frame_00001.jpg first, overwriting same-numbered frames left in tmp by an
                // earlier run.
                idx = 0;
                frameNumber = 1;

                // Not cancelable, so the dialog stays until SaveExtraBitmap dismisses it; its
                // 0..100 progress is set by callIntent.
                pdProcess = new ProgressDialog(mContext, R.style.AppDialogTheme);

                pdProcess.setMax(100);
                pdProcess.setProgress(0);
                pdProcess.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pdProcess.setCancelable(false);
                pdProcess.show();
                // The window attributes are copied after show() and only the height (120 dp via
                // Utils.dpToPx) and centre gravity are changed.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = pdProcess.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.height = Utils.dpToPx(120);
                lp.gravity = Gravity.CENTER;
                window.setAttributes(lp);

                // Starts the asynchronous chain with image 0; each later image is started from
                // callIntent once the previous one is finished or skipped.
                prepareImage(idx);
            }

        }
    };

    View.OnClickListener onclickAddPhoto = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {

            // The current selection is backed up in selectTmpImageList and selectImageList is
            // emptied before the album list opens; if that screen returns without RESULT_OK,
            // onActivityResult puts the backup back.
            if (Utils.selectTmpImageList.size() > 0) Utils.selectTmpImageList.clear();
            Utils.selectTmpImageList.addAll(Utils.selectImageList);

            if (Utils.selectImageList.size() > 0) Utils.selectImageList.clear();

            Intent addpic = new Intent(SelectImageActivity.this, AlbumListActivity.class);
            startActivityForResult(addpic, RESULT_FROM_ADD_ACTIVITY);
            overridePendingTransition(0, 0);
        }
    };

    /**
     * Remembers the chosen option so that deleteRefresh, which builds a new adapter, can apply the
     * same scale type again.
     */
    boolean isOptionFit = false;
    View.OnClickListener onclickOptionFit = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            // Fit maps to CENTER_CROP in the grid; prepareImage reads the same scale type from the
            // adapter and then crops each frame to a screen-width square.
            tvOptionFit.setTextColor(getResources().getColor(R.color.primary_color));
            tvOptionOriginal.setTextColor(Color.GRAY);
            adapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
            adapter.notifyDataSetChanged();
            isOptionFit = true;
        }
    };

    View.OnClickListener onclickOptionOriginal = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            // Original maps to CENTER_INSIDE, so exported frames keep the whole image, letterboxed
            // on the background colour by saveImageBackground.
            tvOptionOriginal.setTextColor(getResources().getColor(R.color.primary_color));
            tvOptionFit.setTextColor(Color.GRAY);
            adapter.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            adapter.notifyDataSetChanged();
            isOptionFit = false;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The screen stays on for the life of this activity; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_edit_photo);

        AdView adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        mContext = this;

        // Must run before any export, because prepareImage uses imageLoader directly.
        initImageLoader();

        folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);

        ivBtnAddPhoto = (ImageButton) findViewById(R.id.ivBtnAddPhoto);
        ivBtnAddPhoto.setOnClickListener(onclickAddPhoto);

        tvPicCounter = (CustomTextView) findViewById(R.id.tvPicCount);

        FindBYID();

        setPicCount(Utils.selectImageList.size());

        // Original is highlighted by default; the "scaletype" extra below can switch the initial
        // choice to Fit.
        adapter = new CheeseDynamicAdapter(this, Utils.selectImageList, 2);
        dragGridView.setAdapter(adapter);
        tvOptionOriginal.setTextColor(getResources().getColor(R.color.primary_color));
        tvOptionFit.setTextColor(Color.GRAY);

        // A "scaletype" extra of "original" selects CENTER_INSIDE and any other value selects
        // CENTER_CROP; SaveExtraBitmap sends the same key and values on to VideoMakerActivity.
        if (getIntent() != null && getIntent().getExtras() != null) {
            String scaletype = getIntent().getStringExtra("scaletype");

            if (adapter != null)
            {
                if (scaletype.equals("original")) {

                    adapter.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    tvOptionOriginal.setTextColor(getResources().getColor(R.color.primary_color));
                    tvOptionFit.setTextColor(Color.GRAY);
                } else {

                    adapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    tvOptionFit.setTextColor(getResources().getColor(R.color.primary_color));
                    tvOptionOriginal.setTextColor(Color.GRAY);
                }
            }
        }

        // When the grid reports a move, edit mode is ended and the list and stored positions are
        // shifted once through draggableRearrangeAdapter.
        dragGridView.setOnDragListener(new DynamicGridView.OnDragListener() {

            @Override
            public void onDragStarted(int position) { }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition)
            {
                dragGridView.stopEditMode();
                draggableRearrangeAdapter(oldPosition, newPosition);
            }
        });

        // A long press starts drag mode on the pressed cell; returning true consumes the event so
        // no item click follows it.
        dragGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                dragGridView.startEditMode(position);

                return true;
            }
        });

        dragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Only the first resume creates the helper; later resumes reuse it until onDestroy
            // closes it.
            if (db == null) db = new AssetsDataBaseHelper(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (folderPath == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }

        // Runs on every resume and deletes .jpg files directly inside the app folder; the frames
        // in the tmp subfolder are not touched, because listFiles is not recursive and the folder
        // name does not end in .jpg.
        createimagesdir();
    }

    /**
     * Assigns dragGridView and both option views, so onCreate must call it before setting the
     * adapter or the option colours.
     */
    private void FindBYID()
    {
        dragGridView = (DynamicGridView) findViewById(R.id.dragView);

        toolbarTitle = (CustomTextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(""+getResources().getString(R.string.editphoto_title));

        ivBtnBack = (ImageButton) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(onclickBack);

        ivBtnNext = (ImageButton) findViewById(R.id.ivBtnNext);
        ivBtnNext.setOnClickListener(onclickNext);

        tvOptionOriginal = (CustomTextView) findViewById(R.id.tvOptionOriginal);
        tvOptionOriginal.setOnClickListener(onclickOptionOriginal);

        tvOptionFit = (CustomTextView) findViewById(R.id.tvOptionFit);
        tvOptionFit.setOnClickListener(onclickOptionFit);

    }

    /**
     * Shows the count in parentheses, e.g. 5 becomes "(5)".
     */
    private void setPicCount(int sz)
    {
        tvPicCounter.setText("("+ sz +")");
    }

    /**
     * Moves the item at firstInd to secInd and shifts every item between them one step toward
     * firstInd, updating imgPos in memory and through db.updateImgPos for each moved item; equal
     * indices change nothing.
     */
    void draggableRearrangeAdapter(int firstInd, int secInd)
    {
        if (firstInd != secInd)
        {
            if (firstInd > secInd)
            {
                // The moved item is kept in temp because the loop overwrites its slot. Example:
                // [A,B,C,D] with 3→1 gives C imgPos 3 and B imgPos 2, then D goes to slot 1:
                // [A,D,B,C].
                ArrayList<ImageSelect> temp = new ArrayList<ImageSelect>();
                temp.add(Utils.selectImageList.get(firstInd));

                for (int i = firstInd; i > secInd; i--) {
                    Utils.selectImageList.get(i - 1).imgPos = i;
                    db.updateImgPos(Utils.selectImageList.get(i - 1).indexId, i);
                    Utils.selectImageList.set(i, Utils.selectImageList.get(i - 1));
                }
                temp.get(0).imgPos = secInd;
                db.updateImgPos(temp.get(0).indexId, secInd);
                Utils.selectImageList.set(secInd, temp.get(0));
            }
            else
            {
                // Forward move, e.g. [A,B,C] with 0→2: B gets imgPos 0, C gets 1, then A is placed
                // at 2, giving [B,C,A].
                ArrayList<ImageSelect> temp = new ArrayList<ImageSelect>();
                temp.add(Utils.selectImageList.get(firstInd));
                for (int i = firstInd; i < secInd; i++)
                {
                    Utils.selectImageList.get(i + 1).imgPos = i;
                    db.updateImgPos(Utils.selectImageList.get(i + 1).indexId, i);
                    Utils.selectImageList.set(i, Utils.selectImageList.get(i + 1));
                }
                temp.get(0).imgPos = secInd;
                db.updateImgPos(temp.get(0).indexId, secInd);
                Utils.selectImageList.set(secInd, temp.get(0));
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Utils.pos records which item is being edited so onActivityResult can attach the crop result
     * to it; the editor is told to write its output to folderPath/tmp/crop_<current millis>.jpg.
     */
    public void editImageClick(int p) {
        Utils.pos = p;
        Intent in = new Intent(SelectImageActivity.this, ImageEditorActivity.class);
        String url = "" + Utils.selectImageList.get(p).imgUri;
        in.putExtra("imguri", url);
        File file = new File(folderPath, "/tmp");
        if (!file.exists()) file.mkdirs();
        in.putExtra("output", file.getAbsolutePath() + "/crop_" + System.currentTimeMillis() + ".jpg");
        startActivityForResult(in, RESULT_FROM_MOVE_ACTIVITY);
    }

    /**
     * delPos is stored before the dialog opens because deletePerform reads it only when OK is
     * pressed.
     */
    public void deleteImageClick(int p) {
        Utils.pos = p;
        delPos = p;
        AlertDialog.Builder builder = new AlertDialog.Builder(SelectImageActivity.this, R.style.AppDialogTheme);
        builder.setMessage("Delete this Photo?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePerform();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final Dialog alertDialog = builder.create();
        alertDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());

        // Screens at least 720 px wide get a fixed 320 dp dialog; narrower ones use full width
        // with a margin given as a fraction of the screen, e.g. if dpToPx(8) is 16 on a 640 px
        // screen the margin is 0.025.
        if (Utils.getScreenWidth() >= 720)
            lp.width = Utils.dpToPx(320);
        else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = (float) Utils.dpToPx(8) / Utils.getScreenWidth();
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(lp);
    }

    int delPos = 0;
    /**
     * cropindex and imgPos are read before the item is removed from selectImageList, since the
     * item is gone afterwards; its ids are also dropped from listImgid and listBid.
     */
    void deletePerform() {

        String removePath = "";
        int cropindex = Utils.selectImageList.get(delPos).cropIndex;
        int ipos = Utils.selectImageList.get(delPos).imgPos;
        Utils.listImgid.remove(Utils.selectImageList.get(delPos).imgId);
        Utils.listBid.remove((Utils.selectImageList.get(delPos).bucketId));
        Utils.selectImageList.remove(delPos);

        // With saved crops, the crop set is taken out of cropSelection, its files are deleted in
        // the background and the crop record is removed by index; without crops, the record is
        // removed by image position and deleteRefresh runs only to rebuild the grid.
        if (Utils.cropSelection.containsKey(cropindex)) {
            removePath = ""+Utils.cropSelection.remove(cropindex);
            new deleteRefresh(removePath, true).execute();
            db.deleteSingleImage(cropindex);
        }
        else {
            db.deleteSingleImagePos(ipos);
            new deleteRefresh(removePath, false).execute();
        }
    }

    // The path is the string form of a set, so the surrounding brackets are cut off first and
    // each of its ", "-separated paths is deleted
    private void removeCropImage(String path) {
        for (String one : path.substring(1, path.length() - 1).split(", ")) {
            // scanFile with the deleted path lets the media store notice that the file is gone.
            File appimages = new File(Uri.parse(one).getPath());
            if (appimages.exists()) {
                appimages.delete();
                MediaScannerConnection.scanFile(mContext, new String[]{appimages.getAbsolutePath()}, new String[]{".jpg"}, null);
            }
        }
    }

    /**
     * Shows a progress dialog, deletes the crop files off the UI thread only when isDelete is
     * true, and then on the UI thread rebuilds the grid adapter with the remembered scale type and
     * refreshes the counter.
     */
    class deleteRefresh extends AsyncTask<Void,Void,String>
    {
        ProgressDialog pd = null;
        String removepath = "";
        boolean isDelete = false;
        public deleteRefresh(String path, boolean isdelete)
        {
            removepath = path;
            isDelete = isdelete;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pd = new ProgressDialog(mContext);
            pd.setMessage("Delete Image...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            if (isDelete) removeCropImage(removepath);
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            if (pd != null && pd.isShowing()) pd.dismiss();

            adapter = new CheeseDynamicAdapter(mContext, Utils.selectImageList, 2);
            if (isOptionFit) {
                adapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                adapter.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            dragGridView.setAdapter(adapter);
            // The counter is taken from listBid's size here, while onCreate uses selectImageList's
            // size.
            setPicCount(Utils.listBid.size());
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Editor result: an item whose cropIndex is negative has no crop yet, so it receives the
        // stored counter + 1 (a stored 4 gives 5), which is saved in PreferenceManager and in its
        // database record.
        if (resultCode == Activity.RESULT_OK && requestCode == RESULT_FROM_MOVE_ACTIVITY)
        {
            int cropindex = Utils.selectImageList.get(Utils.pos).cropIndex;
            if (cropindex < 0) {
                cropindex = PreferenceManager.getCropIndex() + 1;
                Utils.selectImageList.get(Utils.pos).cropIndex = cropindex;
                PreferenceManager.setCropIndex(cropindex);

                int index = Utils.selectImageList.get(Utils.pos).indexId;
                db.updateRecord(index, cropindex);
            }

            // The editor's "muri" path joins the set for that crop index in cropSelection; an
            // existing index updates its crop detail, a new one adds a crop detail.
            if (Utils.cropSelection.containsKey(cropindex)) {
                Set<String> values = Utils.cropSelection.get(cropindex);
                values.add(data.getStringExtra("muri"));
                Utils.cropSelection.put(cropindex, values);

                db.updateCropDetail(cropindex,data.getStringExtra("muri"));

            } else {
                Set<String> values = new HashSet<>();
                values.add(data.getStringExtra("muri"));
                Utils.cropSelection.put(cropindex, values);
                db.addCropDetail(cropindex,data.getStringExtra("muri"));
            }

            // -1 marks that no item is being edited any more.
            Utils.pos = -1;
            adapter.notifyDataSetChanged();
        }

        // Album list closed without RESULT_OK: the selection backed up by onclickAddPhoto is
        // restored and the backup list emptied.
        if (resultCode != Activity.RESULT_OK && requestCode == RESULT_FROM_ADD_ACTIVITY)
        {
            if (Utils.selectImageList.size() > 0) {
                Utils.selectImageList.clear();
            }
            Utils.selectImageList.addAll(Utils.selectTmpImageList);
            if (Utils.selectTmpImageList.size() > 0) Utils.selectTmpImageList.clear();

            int length = Utils.selectImageList.size();

            for (int i = 0; i < length; i++) {
                int imgId = Utils.selectImageList.get(i).imgId;
                if (!Utils.listImgid.containsKey(imgId)) {
                    Utils.listImgid.remove(imgId);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Any drag in progress is ended before the confirmation dialog opens.
        dragGridView.stopEditMode();
        AlertDialog.Builder builder = new AlertDialog.Builder(SelectImageActivity.this, R.style.AppDialogTheme);
        builder.setMessage("Do you want to cancel?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // YES returns to MainActivity with CLEAR_TOP | NEW_TASK; the static selection
                // lists are left as they are.
                Intent in = new Intent(SelectImageActivity.this, MainActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final Dialog alertDialog = builder.create();
        alertDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());

        // Same width rule as the delete dialog: a fixed 320 dp on screens at least 720 px wide,
        // otherwise full width with an 8 dp margin as a fraction.
        if (Utils.getScreenWidth() >= 720)
            lp.width = Utils.dpToPx(320);
        else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = (float) Utils.dpToPx(8) / Utils.getScreenWidth();
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(lp);

    }

    @Override
    protected void onDestroy()
    {
        // ImageLoader.getInstance returns the library singleton, so clearing here empties its disk
        // and memory caches for the whole app.
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        if (db != null)
        {
            try
            {
                // Any exception while closing the helper is ignored so shutdown continues.
                db.close();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Deletes top-level .jpg files in the app folder, creates the folder if it is missing and
     * returns its path.
     */
    private String createimagesdir()
    {

        String imgpath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        File appimages = new File(imgpath);
        if (appimages.exists())
        {
            String jpgPattern = ".jpg";
            File[] files = appimages.listFiles();
            if (files != null)
            {
                for (File f : files)
                {
                    if (f.getName().endsWith(jpgPattern))
                    {
                        f.delete();
                    }
                }
            }
        }

        if (!appimages.exists()) appimages.mkdirs();

        return imgpath;
    }

    private void initImageLoader()
    {
        // Sets up the library singleton once per activity instance: memory and disk caching,
        // RGB_565 bitmaps, a 400 ms fade-in and a WeakMemoryCache.
        if (imageLoader == null)
        {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(400)).build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())

                    .memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(defaultOptions).build();

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }
    }

    /**
     * Loads one selected image for export and hands it on through the bitmap field; a failed or
     * cancelled load goes straight to callIntent, so that image produces no frame, and since only
     * saveImage increments frameNumber the frame numbers stay in sequence.
     */
    private void prepareImage(int posi)
    {
        String url = "";
        // A positive cropIndex uses a path from the item's crop set; otherwise the original imgUri
        // is loaded.
        if (Utils.selectImageList.get(posi).cropIndex > 0) {

            int cropIndex = Utils.selectImageList.get(posi).cropIndex;
            // The set is a HashSet, so when it holds several crops, which path the iterator
            // returns first is not fixed.
            url = Utils.cropSelection.get(cropIndex).iterator().next();
        }
        else
        {
            url = Utils.selectImageList.get(posi).imgUri;
        }

        // Screen width is the side of the square used for both the Fit crop and the final frame.
        final int width = Utils.getScreenWidth();

        DisplayImageOptions imgoptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader.loadImage(url, imgoptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                callIntent();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {

                Bitmap res = null;
                Matrix m = null;
                if (imageUri.indexOf("content://") != -1)
                    m = BitmapCompression.adjustImageOrientationMatrix(SelectImageActivity.this, Uri.parse(imageUri));
                // res starts with the size of the loaded bitmap and is replaced when a matrix is
                // present.
                res = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(res);
                if (m != null) {
                    // If the matrix turns the image by 90 degrees, width and height swap, so res
                    // takes tmp's width and height.
                    Bitmap tmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
                    res = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.ARGB_4444);
                    new Canvas(res).drawBitmap(tmp, 0, 0, null);
                } else
                    canvas.drawBitmap(bmp, 0, 0, null);

                // Fit mode crops the image to a width×width square; Original passes it through
                // unchanged.
                if (adapter != null && adapter.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
                    bitmap = BitmapCompression.scaleCenterCrop(res, width, width);
                } else bitmap = res;

                // The next step runs asynchronously; the chain moves on only when saveImage or a
                // failure calls callIntent.
                new saveImageBackground().execute();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                callIntent();
            }
        });
    }

    /**
     * Fits the bitmap into a width×width square filled with PreferenceManager's background colour,
     * keeping aspect ratio and centring it.
     */
    class saveImageBackground extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            Paint colorPaint = new Paint();
            colorPaint.setColor(PreferenceManager.getBackgroundColor());
            int imgwidth = bitmap.getWidth();
            int imgheight = bitmap.getHeight();
            int width = Utils.getScreenWidth();
            int newwidth;
            int newheight;
            int x = 0, y = 0;

            // Example with width 1080: a 1600×900 image becomes 1080×607 (900*1080/1600,
            // truncated) at y=(1080-607)/2=236; a 900×1600 image becomes 607×1080 at x=236; a
            // square image takes the else branch and fills the frame.
            if (imgwidth > imgheight) {
                newwidth = width;
                newheight = imgheight * width / imgwidth;
                x = 0;
                y = (width - newheight) / 2;
            } else {
                newheight = width;
                newwidth = imgwidth * width / imgheight;
                y = 0;
                x = (width - newwidth) / 2;
            }

            Bitmap overlay = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlay);
            canvas.drawRect(0, 0, width, width, colorPaint);
            canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, newwidth, newheight, false), x, y, null);
            bitmap = overlay;

            if (bitmap != null)
                return true;
            else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // A true result writes the frame; false skips it and moves on through callIntent.
            if (aBoolean) {
                try {
                    saveImage();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else callIntent();
        }
    }

    /**
     * Frame counter used only by saveImage. It starts at 1, and onclickNext sets it back to 1, so
     * the first frame written is frame_00001.jpg. Only saveImage increments it.
     */
    int frameNumber = 1;
    /**
     * Writes the bitmap as JPEG quality 70 to folderPath/tmp/frame_<5-digit frameNumber>.jpg, e.g.
     * 12 gives frame_00012.jpg. The number is used up before the write, errors during writing are
     * only printed, and callIntent always continues the chain.
     */
    private void saveImage() throws IOException
    {
        if (folderPath == null)
        {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }

        File f = new File(folderPath + "/tmp");
        if (!f.exists()) f.mkdirs();

        File file = new File(f, "frame_" + String.format(Locale.US, "%05d", frameNumber) + ".jpg");
        frameNumber++;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        callIntent();
    }

    /**
     * Hand-off between the load callback, saveImageBackground and saveImage; the chain works on
     * one image at a time because the next prepareImage is only called from callIntent.
     */
    Bitmap bitmap = null;

    void callIntent()
    {
        // Progress is computed from idx before it is incremented, so with 4 images the calls set
        // 0, 25, 50 and 75.
        int progress = idx * 100 / loopcount;
        pdProcess.setProgress(progress);

        idx++;
        if (idx < loopcount)
        {
            prepareImage(idx);
        }
        else
        {
            new SaveExtraBitmap().execute();
        }
    }

    /**
     * Makes sure folderPath/tmp exists and reports true unless an exception occurs; onPostExecute
     * then ends the export run.
     */
    class SaveExtraBitmap extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean b;
            try
            {
                if (folderPath == null)
                {
                    folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
                }

                File f = new File(folderPath + "/tmp");
                if (!f.exists()) f.mkdirs();

                File file = new File(f, "frame_" + String.format(Locale.US, "%05d", 0) + ".jpg");
                b = true;
            }
            catch (Exception e) { b = false; }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            // Resetting idx lets a later run start again at image 0.
            idx = 0;

            if (pdProcess != null && pdProcess.isShowing()) pdProcess.dismiss();

            try
            {
                // The last frame has already been compressed to disk by saveImage, so its bitmap
                // can be recycled here.
                if (bitmap != null) bitmap.recycle();
            }
            catch (Exception e) { }

            if (imageLoader != null) {
                imageLoader.clearDiskCache();
                imageLoader.clearMemoryCache();
            }

            Intent intent = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
            // The scale type is passed on as "fit" for CENTER_CROP and "original" otherwise,
            // matching the values onCreate reads.
            if (adapter != null && adapter.getScaleType() == ImageView.ScaleType.CENTER_CROP)
                intent.putExtra("scaletype", "fit");
            else
                intent.putExtra("scaletype", "original");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

}
