/*
 * Lists audio tracks from a MediaStore cursor, one row per cursor row, showing each track's title.
 * Nothing is copied out of the cursor: every bind and every click moves the shared cursor to the
 * needed position and reads its columns. The cursor therefore has to stay open while the list is
 * shown. A tap hands the track's file path and name to the hosting AudioSelectH, which must be the
 * Context passed in.
 */
package man.love.movie.maker.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import man.love.movie.maker.R;
import man.love.movie.maker.audio.AudioSelectH;
import man.love.movie.maker.view.CustomTextView;

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final int VIEW_TYPE_DEFAULT = 1;
    private static final int VIEW_TYPE_LOADER = 2;
    private Context aContext;
    private Cursor cursor;

    public AudioListAdapter(Context context, Cursor cursor) {
        this.aContext = context;
        this.cursor = cursor;
    }

    /**
     * This swaps in the new cursor and redraws all rows. The old cursor is not closed here, so the
     * caller still owns it.
     */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor throws here, so one must be set before the list is attached.
        return cursor.getCount();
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
        // The cursor has to be moved first because onClick shares it and may have left it on
        // another row.
        cursor.moveToPosition(position);
        // This throws IllegalArgumentException if the cursor was queried without the TITLE column.
        int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

        holder.tvDisplayName.setText("" + cursor.getString(dataIndex));
        // The position string lets the shared onClick listener find this row again.
        holder.rlGridCell.setTag("" + position);
        // Two greys alternate so that neighbouring rows can be told apart; row 0 gets the first
        // grey and row 1 the second.
        if (position % 2 == 0) {
            holder.llGridParentCell.setBackgroundColor(Color.parseColor("#eae8e8"));
        } else {
            holder.llGridParentCell.setBackgroundColor(Color.parseColor("#f1f0f0"));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CellFeedViewHolder cellFeedViewHolder = null;
        if (viewType == VIEW_TYPE_DEFAULT) {
            View view = LayoutInflater.from(aContext).inflate(R.layout.row_audio_list, parent, false);
            cellFeedViewHolder = new CellFeedViewHolder(view);
            cellFeedViewHolder.llGridParentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
            cellFeedViewHolder.rlGridCell = (RelativeLayout) view.findViewById(R.id.rlGridCell);
            cellFeedViewHolder.rlGridCell.setOnClickListener(this);
            cellFeedViewHolder.tvDisplayName = (CustomTextView) view.findViewById(R.id.tvDisplayName);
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
        if (view.getId() == R.id.rlGridCell) {
            int position = Integer.parseInt("" + view.getTag());
            // The cursor is moved again because binds done while scrolling may have moved it since
            // this row was shown.
            cursor.moveToPosition(position);

            // The DATA column holds the file path, which is passed on as filename.
            int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            String filename = cursor.getString(dataIndex);
            // Column 2 is read by its index, so this depends on the column order of the query that
            // built the cursor.
            String audioname = cursor.getString(2);
            ((AudioSelectH) aContext).CallGalleryAudioIntent(filename, audioname);
        }
    }

    public static class CellFeedViewHolder extends RecyclerView.ViewHolder {
        CustomTextView tvDisplayName;
        LinearLayout llGridParentCell;
        RelativeLayout rlGridCell;

        public CellFeedViewHolder(View view) {
            super(view);
        }
    }
}
