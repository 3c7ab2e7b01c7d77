/*
 * Shows a list of photo albums, each row with a cover image, the album name, a photo count and a
 * badge for how many of its photos are selected. The constructor copies the given albums into the
 * adapter's own list. Binding reads that list and also the shared Utils.imageUri and Utils.listBid
 * collections, so Utils.imageUri needs at least as many entries as there are rows. A tap on a row
 * passes its position to the hosting AlbumListActivity, which must be the Context given at
 * construction.
 */
package man.love.movie.maker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;

import man.love.movie.maker.R;
import man.love.movie.maker.activity.AlbumListActivity;
import man.love.movie.maker.object.GallaryAlbum;
import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.view.CustomTextView;

public class AlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * getItemViewType only ever returns the default type, so the loader branch in onBindViewHolder
     * never runs.
     */
    private static final int VIEW_TYPE_DEFAULT = 1;
    private static final int VIEW_TYPE_LOADER = 2;
    private Context aContext;
    ImageLoader imageLoader;
    /**
     * The adapter keeps its own copy, so later changes to the caller's list do not change what it
     * shows.
     */
    ArrayList<GallaryAlbum> data = new ArrayList<>();

    public AlbumListAdapter(Context context, ImageLoader imageLoader, ArrayList<GallaryAlbum> data) {
        this.aContext = context;
        this.imageLoader = imageLoader;
        this.data.addAll(data);
    }

    @Override
    public int getItemCount() {
        return data.size();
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
        // Radius 0 gives square corners, and RGB_565 uses 2 bytes per pixel instead of 4. Memory
        // and disk caching let a row that is scrolled back into view reuse the decoded bitmap.
        DisplayImageOptions imgoptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(0)).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader.displayImage(data.get(position).imgUri.toString(), holder.ivAlbumPhoto, imgoptions);
        holder.tvAlbumName.setText("" + data.get(position).bucketName);
        // The count is read from Utils.imageUri at this row's index, not from data, so row n of
        // data and entry n of Utils.imageUri must describe the same album.
        holder.tvTotImg.setText("" + Utils.imageUri.get(position).count);
        // The position is stored as a string so that onClick, which is shared by every row, can
        // tell which row was tapped.
        holder.llGridCell.setTag("" + position);
        // Even rows get a light grey and odd rows white; for example, rows 0, 2 and 4 are grey.
        if(position%2 == 0){
            holder.llGridParentCell.setBackgroundColor(Color.parseColor("#f6f6f6"));
        }else {
            holder.llGridParentCell.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        // The selection adapters add one bucketId to Utils.listBid for each photo picked, so
        // counting the matches gives this album's selections. For example, three photos picked
        // from this album give 3.
        int selectedCount = Collections.frequency(Utils.listBid, data.get(position).bucketId);
        if (selectedCount == 0) {
            holder.tvCount.setText("");
            // For zero, the badge text is cleared and its background is set fully transparent,
            // which hides it.
            holder.flCount.setBackgroundColor(0);
        } else {
            holder.tvCount.setText("" + selectedCount);
            holder.flCount.setBackgroundResource(R.drawable.album_select_countbg);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CellFeedViewHolder cellFeedViewHolder = null;
        if (viewType == VIEW_TYPE_DEFAULT) {
            View view = LayoutInflater.from(aContext).inflate(R.layout.row_album_list, parent, false);
            cellFeedViewHolder = new CellFeedViewHolder(view);
            cellFeedViewHolder.llGridParentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
            cellFeedViewHolder.llGridCell = (LinearLayout) view.findViewById(R.id.llGridCell);
            // The adapter itself is the one listener for every row, and each row is told apart by
            // its tag.
            cellFeedViewHolder.llGridCell.setOnClickListener(this);
            cellFeedViewHolder.ivAlbumPhoto = (ImageView) view.findViewById(R.id.ivAlbumPhoto);
            cellFeedViewHolder.tvAlbumName = (CustomTextView) view.findViewById(R.id.tvAlbumName);
            cellFeedViewHolder.tvTotImg = (CustomTextView) view.findViewById(R.id.tvNoOfImg);
            cellFeedViewHolder.flCount = (FrameLayout) view.findViewById(R.id.flCount);
            cellFeedViewHolder.tvCount = (CustomTextView) view.findViewById(R.id.tvCount);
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
        if (view.getId() == R.id.llGridCell) {
            // This parses the tag set in bindDefaultFeedItem, and the cast on the next line throws
            // if the Context is not an AlbumListActivity.
            int position = Integer.parseInt("" + view.getTag());
            ((AlbumListActivity) aContext).callBucketDisplay(position);

        }
    }


    public static class CellFeedViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAlbumPhoto;
        CustomTextView tvAlbumName, tvTotImg, tvCount;
        LinearLayout llGridCell, llGridParentCell;
        FrameLayout flCount;

        public CellFeedViewHolder(View view) {
            super(view);
        }
    }
}
