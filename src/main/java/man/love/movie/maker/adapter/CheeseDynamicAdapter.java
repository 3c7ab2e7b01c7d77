/*
 * Feeds the reorderable grid of chosen images: each cell shows one ImageSelect and carries edit
 * and delete buttons. Taps on those buttons are passed to the hosting activity with the cell's
 * position. Reordering swaps entries in the same list the caller passed in, so the caller sees the
 * new order without copying.
 */
package man.love.movie.maker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import man.love.movie.maker.R;
import man.love.movie.maker.activity.SelectImageActivity;
import man.love.movie.maker.gridview.DynamicGridAdapterInterface;
import man.love.movie.maker.object.ImageSelect;
import man.love.movie.maker.utils.Utils;

/**
 * Grid cells of SelectImageActivity over the picked images. The Context must be that activity,
 * which handles each cell's edit and delete buttons.
 */
public class CheeseDynamicAdapter extends BaseAdapter implements DynamicGridAdapterInterface, View.OnClickListener {

    private Context aContext;
    private ArrayList<ImageSelect> items;
    private int columnCount;
    /**
     * Used for every cell image until setScaleType changes it; existing cells pick up a change
     * only when they are bound again.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;

    public CheeseDynamicAdapter(Context context, ArrayList<ImageSelect> items, int columnCount) {
        this.aContext = context;
        this.items = items;
        this.columnCount = columnCount;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when it is moved.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; everything below is reset on every bind because the row
        // may still hold an earlier item.
        if (convertView == null) {
            convertView = LayoutInflater.from(aContext).inflate(R.layout.row_select_image, parent, false);
        }
        ImageView ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
        ImageButton ivBtnEdit = (ImageButton) convertView.findViewById(R.id.ivBtnEdit);
        ImageButton ivBtnDelete = (ImageButton) convertView.findViewById(R.id.ivBtnDelete);

        // An edited image shows its edited copy, as SelectImageActivity.prepareImage uses it.
        ImageSelect item = items.get(position);
        String url = item.imgUri;
        // A cropIndex of zero or less shows the original; a higher one is a key into
        // Utils.cropSelection, whose first set element is the edited image.
        if (item.cropIndex > 0) {
            url = Utils.cropSelection.get(item.cropIndex).iterator().next();
        }
        ivImage.setScaleType(scaleType);
        ImageLoader.getInstance().displayImage(url, ivImage);

        // The position is stored as a string tag and parsed back in onClick; it is set again on
        // every bind because a recycled row still carries its old position.
        ivBtnEdit.setTag("" + position);
        ivBtnEdit.setOnClickListener(this);
        ivBtnDelete.setTag("" + position);
        ivBtnDelete.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = Integer.parseInt("" + v.getTag());
        // Any view other than the edit button is treated as delete.
        if (v.getId() == R.id.ivBtnEdit) {
            ((SelectImageActivity) aContext).editImageClick(position);
        } else {
            ((SelectImageActivity) aContext).deleteImageClick(position);
        }
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Remove then insert: with [A, B, C], reorderItems(0, 2) removes A to give [B, C] and
        // inserts at 2 to give [B, C, A].
        items.add(newPosition, items.remove(originalPosition));
        notifyDataSetChanged();
    }

    @Override
    public boolean canReorder(int position) {
        // Every cell can be dragged.
        return true;
    }
}
