/*
 * Lists device videos from a MediaStore cursor as centered 320 dp cards, each with an
 * asynchronously loaded thumbnail, a title and share and delete buttons. The adapter is the click
 * listener for every button, and each button's tag carries the row position set at bind time.
 * onClick parses that tag, moves the shared cursor to it and reads the DATA path before sharing,
 * playing or deleting. Both binding and clicks move the same cursor, so every reader calls
 * moveToPosition first. changeCursor must supply a cursor before the RecyclerView asks for a
 * count, because getItemCount reads it directly.
 */
package man.love.movie.maker.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import man.love.movie.maker.R;
import man.love.movie.maker.activity.MainActivity;
import man.love.movie.maker.activity.VideoViewActivity;
import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.view.CustomTextView;

public class VideoListAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Shared by binding and click handling; its position is only meaningful right after a
     * moveToPosition.
     */
    private Cursor cursor;

    /**
     * Once true, animatePhoto stops scaling thumbnails in. It is set by animatePhoto itself or by
     * setLockedAnimations.
     */
    private boolean lockedAnimations = false;
    MainActivity mainActivity;

    private Context aContext;

    ImageLoader imageLoader;
    int pos;

    /**
     * Highest position bound so far. animatePhoto compares it with itemCount - 1 to decide when to
     * lock animations, and changeCursor does not reset it.
     */
    private int lastAnimatedItem = 0;

    /**
     * Swaps the data source, takes a new count snapshot for the animation lock and makes every
     * visible row rebind against the new cursor.
     */
    public void changeCursor(Cursor cursor) {

        this.cursor = cursor;
        itemCount = getItemCount();
        notifyDataSetChanged();

    }

    public int getItemCount() {

        return this.cursor.getCount();

    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Count snapshot taken only in changeCursor and read only by animatePhoto. It can lag the live
     * cursor count if the cursor changes without changeCursor.
     */
    int itemCount = 0;

    public VideoListAdapter(Context context, ImageLoader imageloader, MainActivity mainActivity) {

        this.aContext = context;
        this.imageLoader = imageloader;
        this.mainActivity = mainActivity;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The cast holds because getItemViewType returns one type and every holder comes from
        // onCreateViewHolder.
        bindDefaultFeedItem(position, (CellFeedViewHolder) viewHolder);

    }

    private void bindDefaultFeedItem(int position, CellFeedViewHolder holder) {

        // Needed before any column read, since clicks may have left the cursor on another row.
        cursor.moveToPosition(position);

        String id = getVideoId(cursor);
        // The content Uri string built from _id is both the image loader's cache key and its
        // source.
        Uri videoURI = Uri.withAppendedPath(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.trans)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888).delayBeforeLoading(100)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // A NonViewAware target of 320 by 280 dp gives the loader a decode size without tying it
        // to the ImageView. The result is applied only through onLoadingComplete, where the
        // position check stops a recycled holder from taking another row's bitmap.
        int reqWidth = Utils.dpToPx(320);
        int reqHeight = Utils.dpToPx(280);

        ImageSize targetSize = new ImageSize(reqWidth, reqHeight);
        ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
        imageLoader.displayImage(videoURI.toString(), imageAware, options,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view,
                                                FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view,
                                                  Bitmap bitmap) {
                        // Only a finished load touches the thumbnail, and only while the holder
                        // still shows this row. On failure or cancel, it keeps whatever image it
                        // already showed.
                        if (holder.getLayoutPosition() == position)
                            holder.ivVideoThumb.setImageBitmap(bitmap);

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
        String videotitle = getString(cursor, MediaStore.Video.VideoColumns.DISPLAY_NAME);
        // Every ".mp4" in the display name is removed, so "trip.mp4" shows as "trip".
        holder.tvVideoTitle.setText("" + videotitle.replace(".mp4", ""));
        // The position is stored as text on each clickable view, and onClick turns it back into an
        // int with Integer.parseInt.
        holder.ivVideoThumb.setTag("" + position);
        holder.ivBtnDelete.setTag("" + position);
        holder.ivBtnShare.setTag("" + position);
        // Runs before lastAnimatedItem is updated, so the lock is set on the first bind after the
        // last row has already been bound.
        animatePhoto(holder);
        if (lastAnimatedItem < position)
            lastAnimatedItem = position;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {


        // The view is inflated against the parent for its layout params but not attached, which
        // RecyclerView requires.
        final View view = LayoutInflater.from(aContext).inflate(
                R.layout.row_cardvideo_list, parent, false);
        CellFeedViewHolder cellFeedViewHolder = new CellFeedViewHolder(view);
        cellFeedViewHolder.cardView = (CardView) view.findViewById(R.id.card_view);


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.dpToPx(320),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Equal side margins center a fixed-width card. If dpToPx(320) is 960 on a 1080 px wide
        // screen, each side gets (1080 - 960) / 2 = 60 px.
        int sidepadding = (Utils.getScreenWidth() - Utils.dpToPx(320)) / 2;

        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(sidepadding, Utils.dpToPx(8), sidepadding, Utils.dpToPx(8));
        cellFeedViewHolder.cardView.
                setLayoutParams(params);

        cellFeedViewHolder.ivVideoThumb = (ImageView) view
                .findViewById(R.id.ivVideoThumb);
        // The listeners are attached once per holder, not per bind. Rebinding only updates the
        // tags, and onClick tells the buttons apart by view id.
        cellFeedViewHolder.ivVideoThumb.setOnClickListener(this);
        cellFeedViewHolder.tvVideoTitle = (CustomTextView) view.findViewById(
                R.id.tvVideoTitle);
        cellFeedViewHolder.ivBtnDelete = (ImageButton) view
                .findViewById(R.id.ivBtnDelete);
        cellFeedViewHolder.ivBtnShare = (ImageButton) view
                .findViewById(R.id.ivBtnShare1);

        cellFeedViewHolder.ivBtnShare.setOnClickListener(this);
        cellFeedViewHolder.ivBtnDelete.setOnClickListener(this);

        return cellFeedViewHolder;

    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, which keeps the cast in onBindViewHolder valid.
        return 0;
    }

    /**
     * Its view fields are filled by onCreateViewHolder after construction, not by this
     * constructor.
     */
    public static class CellFeedViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageButton ivBtnDelete, ivBtnShare;
        ImageView ivVideoThumb;
        CustomTextView tvVideoTitle;

        public CellFeedViewHolder(View view) {
            super(view);

        }
    }

    @Override
    public void onClick(View v) {

        // The tag is the adapter position written by bindDefaultFeedItem the last time this view
        // was bound.
        final int position = Integer.parseInt("" + v.getTag());

        switch (v.getId()) {
            case R.id.ivBtnShare1:

                cursor.moveToPosition(position);
                final int videofileindex = cursor
                        .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);

                String videopath = cursor.getString(videofileindex);


                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // The share stream is the DATA file as a content Uri that the receiving app is
                // allowed to read.
                Uri videoUri = FileProvider.getUriForFile(aContext, aContext.getPackageName() + ".fileprovider", new File(videopath));
                // The wildcard video type lets any app that accepts video be offered in the
                // chooser.
                sharingIntent.setType("video/*");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                aContext.startActivity(Intent.createChooser(sharingIntent, "Share Video using"));
                break;
            case R.id.ivVideoThumb:
                cursor.moveToPosition(position);
                final int videofileindex1 = cursor
                        .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);

                String videopath1 = cursor.getString(videofileindex1);
                // The player receives the file path under "videourl" and the caller marker "main"
                // under "fromactivity".
                Intent intent = new Intent(aContext, VideoViewActivity.class);
                intent.putExtra("videourl", videopath1);
                intent.putExtra("fromactivity", "main");
                aContext.startActivity(intent);
                break;

            case R.id.ivBtnDelete:

                if (aContext != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(aContext, R.style.AppDialogTheme);
                    builder.setMessage("Are you sure to delete this video?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The cursor is moved again here because binding may have moved it
                            // between the tap and the OK press. The position itself was captured
                            // at tap time.
                            cursor.moveToPosition(position);
                            final int videofileindex = cursor
                                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);

                            String videopath = cursor.getString(videofileindex);
                            Uri videoUri = Uri.withAppendedPath(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, getVideoId(cursor));
                            File file = new File(videopath);
                            // The file is deleted when it still exists on disk, and the MediaStore
                            // row in every case, so a movie whose file is gone leaves the list too.
                            // A resolver failure is printed and ignored. refreshCursor runs in
                            // every case.
                            if (file.exists()) {
                                file.delete();
                            }
                            try {
                                aContext.getContentResolver().delete(videoUri,
                                        null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            mainActivity.refreshCursor();

                            dialog.dismiss();
                        }

                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

                    Dialog alertDialog = builder.create();
                    alertDialog.show();

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // The attributes are copied from the shown dialog's window, so only width,
                    // margin and height change.
                    lp.copyFrom(alertDialog.getWindow().getAttributes());
                    // Screens at least 720 px wide get a fixed 320 dp dialog. Narrower screens get
                    // full width with an 8 dp margin, which the window takes as a fraction of
                    // the screen width.
                    if (Utils.getScreenWidth() >= 720) {
                        lp.width = Utils.dpToPx(320);

                    } else {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        // For example, with dpToPx(8) = 24 on a 600 px wide screen, the margin is
                        // 24 / 600 = 0.04.
                        lp.horizontalMargin = (float) Utils.dpToPx(8) / Utils.getScreenWidth();
                    }

                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    alertDialog.getWindow().setAttributes(lp);
                }
                break;
        }
    }

    /**
     * Returns the _id column of the current row as a String.
     */
    private String getVideoId(Cursor cursor) {
        int columnIndex = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
        // The numeric id is read as a long and turned into text, so 42 becomes "42" for
        // Uri.withAppendedPath.
        return cursor.getLong(columnIndex) + "";
    }

    /**
     * Returns the value of the requested column as a String.
     */
    private String getString(Cursor cursor, String param) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor's projection lacks
        // the column.
        int columnIndex = cursor.getColumnIndexOrThrow(param);
        return cursor.getString(columnIndex);
    }

    /**
     * Each thumbnail scales from 0 to 1 over 200 ms after a 500 ms delay. With itemCount 3, rows 0
     * to 2 animate, the next bind animates and locks, and later binds do not animate. With
     * itemCount 1, the first bind locks at once but still animates.
     */
    private void animatePhoto(CellFeedViewHolder viewHolder) {

        if (!lockedAnimations) {
            if (lastAnimatedItem == itemCount - 1) {
                setLockedAnimations(true);
            }

            viewHolder.ivVideoThumb.setScaleY(0);
            viewHolder.ivVideoThumb.setScaleX(0);

            viewHolder.ivVideoThumb.animate().scaleY(1).scaleX(1)
                    .setDuration(200).setInterpolator(INTERPOLATOR)
                    .setStartDelay(500).start();
        }

    }

    /**
     * Passing false re-enables animations. Because lastAnimatedItem keeps its value, the next bind
     * may lock them again right after it animates.
     */
    public void setLockedAnimations(boolean lockedAnimations) {
        this.lockedAnimations = lockedAnimations;
    }

}
