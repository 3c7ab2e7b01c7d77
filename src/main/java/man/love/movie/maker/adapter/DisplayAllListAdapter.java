/*
 * Shows the photos of one album, chosen by bucketPos from Utils.imageUri, as a grid in which
 * tapping a photo toggles its selection. Selection state is shared across several places: each
 * photo's imgPos, the Utils.listImgid map from photo id to order number, Utils.listBid with one
 * bucket entry added per selection, and a counter kept through PreferenceManager. An imgPos of -1
 * means unselected, and any other value is an order number. Binding rebuilds each cell's mark from
 * imgPos and falls back to listImgid, so selections made elsewhere also show here. Cells scale in
 * from zero as they are bound, until the last photo has been seen.
 */
package man.love.movie.maker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import man.love.movie.maker.PreferenceManager;
import man.love.movie.maker.R;
import man.love.movie.maker.utils.Utils;

public class DisplayAllListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final int VIEW_TYPE_DEFAULT = 1;
    private static final int VIEW_TYPE_LOADER = 2;
    /**
     * One interpolator is shared by every cell animation, and it slows the scale-up toward its
     * end.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    private boolean lockedAnimations = false;
    private int lastAnimatedItem = 0;
    private Context aContext;
    ImageLoader imageLoader;
    /**
     * This is set once in the constructor, so the animation lock compares against the album's size
     * at creation.
     */
    int itemCount = 0;
    /**
     * The field is static, so all instances share it. It counts the net toggles made through any
     * of them.
     */
    public static int count = 0;
    int bucketPos = 0;

    public DisplayAllListAdapter(Context context, ImageLoader imageLoader, int position) {
        this.aContext = context;
        this.imageLoader = imageLoader;
        this.bucketPos = position;
        // Calling getItemCount works in the constructor because it reads only bucketPos, set on
        // the line above, and Utils.
        itemCount = getItemCount();
    }

    @Override
    public int getItemCount() {
        return Utils.imageUri.get(bucketPos).images.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CellFeedViewHolder holder = (CellFeedViewHolder) viewHolder;
        if (getItemViewType(position) == VIEW_TYPE_DEFAULT) {
            bindDefaultFeedItem(position, holder);
        } else if (getItemViewType(position) == VIEW_TYPE_LOADER) {
            bindLoadingFeedItem(holder);
        }
    }

    private void bindDefaultFeedItem(int position, CellFeedViewHolder holder) {
        DisplayImageOptions imgoptions = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader.displayImage(Utils.imageUri.get(bucketPos).images.get(position).imgUri.toString(), holder.ivPhoto, imgoptions);
        holder.ivSelection.setTag(holder);
        animatePhoto(holder);
        // This tracks the highest position bound so far. For example, with 9 photos, binding
        // position 8 sets it to 8. The next bind then locks animations while still animating its
        // own cell, and later binds skip the scale.
        if (lastAnimatedItem < position) {
            lastAnimatedItem = position;
        }
        // A non-negative imgPos means the photo is selected, and deselecting writes -1.
        if (Utils.imageUri.get(bucketPos).images.get(position).imgPos >= 0) {
            holder.ivSelectionIcon.setImageResource(R.drawable.ic_select_photo);
            holder.ivSelection.setBackgroundColor(Color.parseColor("#66000000"));
        } else {
            int picid = Utils.imageUri.get(bucketPos).images.get(position).imgId;
            // The photo may have been selected through another list, which set listImgid but not
            // this object's imgPos, so the stored order number is copied back here.
            if (Utils.listImgid.containsKey(picid)) {
                Utils.imageUri.get(bucketPos).images.get(holder.getPosition()).imgPos = Utils.listImgid.get(picid);
                holder.ivSelectionIcon.setImageResource(R.drawable.ic_select_photo);
                holder.ivSelection.setBackgroundColor(Color.parseColor("#66000000"));
            } else {
                // Both views are cleared because the holder may be reused from a cell that was
                // selected.
                holder.ivSelectionIcon.setImageBitmap(null);
                holder.ivSelection.setBackgroundColor(0);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CellFeedViewHolder cellFeedViewHolder = null;
        if (viewType == VIEW_TYPE_DEFAULT) {
            View view = LayoutInflater.from(aContext).inflate(R.layout.row_photo_list, parent, false);
            cellFeedViewHolder = new CellFeedViewHolder(view);
            cellFeedViewHolder.flGridCell = (FrameLayout) view.findViewById(R.id.flGridCell);
            cellFeedViewHolder.ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
            // One params object gives the photo and its overlay the same height, a third of the
            // screen width. For example, a screen 1080 pixels wide gives 360-pixel cells.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getScreenWidth() / 3);
            cellFeedViewHolder.ivPhoto.setLayoutParams(params);
            cellFeedViewHolder.ivSelection = (ImageView) view.findViewById(R.id.ivSelection);
            // The overlay takes the taps, and the holder stored in its tag tells onClick which
            // photo it covers.
            cellFeedViewHolder.ivSelection.setOnClickListener(this);
            cellFeedViewHolder.ivSelection.setLayoutParams(params);
            cellFeedViewHolder.ivSelectionIcon = (ImageView) view.findViewById(R.id.ivSelectionIcon);
        }
        return cellFeedViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_DEFAULT;
    }

    private void bindLoadingFeedItem(CellFeedViewHolder holder) {
        //Do nothing
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivSelection) {
            CellFeedViewHolder holder = (CellFeedViewHolder) view.getTag();
            // holder.getPosition() gives the cell's current position, which is used as the index
            // into this album's images.
            int tempPos = Utils.imageUri.get(bucketPos).images.get(holder.getPosition()).imgPos;
            if (tempPos >= 0) {
                // Deselecting undoes each piece of state: the map entry, imgPos, one listBid entry
                // for this bucket, and the static count.
                Utils.listImgid.remove(Utils.imageUri.get(bucketPos).images.get(holder.getPosition()).imgId);
                Utils.imageUri.get(bucketPos).images.get(holder.getPosition()).imgPos = -1;
                count--;
                holder.ivSelectionIcon.setImageBitmap(null);
                holder.ivSelection.setBackgroundColor(0);
                Utils.listBid.remove(Utils.imageUri.get(bucketPos).bucketId);
            } else {
                // Selecting takes the next order number from the stored counter. For example, a
                // counter of 5 makes this photo number 5 and saves 6 for the next pick.
                int selectionID = PreferenceManager.getCounter();
                Utils.imageUri.get(bucketPos).images.get(holder.getPosition()).imgPos = selectionID;
                Utils.listImgid.put(Utils.imageUri.get(bucketPos).images.get(holder.getPosition()).imgId, Utils.imageUri.get(bucketPos).images.get(holder.getPosition()).imgPos);
                selectionID++;
                Utils.listBid.add(Utils.imageUri.get(bucketPos).bucketId);
                PreferenceManager.setCounter(selectionID);
                count++;
                holder.ivSelectionIcon.setImageResource(R.drawable.ic_select_photo);
                holder.ivSelection.setBackgroundColor(Color.parseColor("#66000000"));
            }
        }
    }


    private void animatePhoto(CellFeedViewHolder viewHolder) {
        if (!lockedAnimations) {
            // Locks once lastAnimatedItem equals itemCount - 1, the album's last photo, so cells
            // rebound after the whole grid was seen stay at full size.
            if (lastAnimatedItem == itemCount - 1) {
                setLockedAnimations(true);
            }

            // Starting from zero makes the cell grow to full size over 200 ms, after a 500 ms
            // delay.
            viewHolder.flGridCell.setScaleY(0);
            viewHolder.flGridCell.setScaleX(0);

            viewHolder.flGridCell.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(INTERPOLATOR)
                    .setStartDelay(500)
                    .start();
        }
    }

    public void setLockedAnimations(boolean lockedAnimations) {
        this.lockedAnimations = lockedAnimations;
    }

    public static class CellFeedViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPhoto, ivSelection, ivSelectionIcon;
        FrameLayout flGridCell;

        public CellFeedViewHolder(View view) {
            super(view);
        }
    }
}
