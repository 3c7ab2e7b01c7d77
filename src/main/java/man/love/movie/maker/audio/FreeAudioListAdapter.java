/*
 * Binds song file names to rows, each showing the name on an alternating background. The download
 * button is hidden when FragementAudio.arrNameList already holds that name. Each row and button
 * carries its position as a string tag, which onClick parses back. Tapping a row hands an existing
 * local file to the host activity; tapping the download button asks the fragment to download that
 * name.
 */
package man.love.movie.maker.audio;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import man.love.movie.maker.R;
import man.love.movie.maker.view.CustomTextView;

public class FreeAudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>implements View.OnClickListener {

	FragementAudio audioFragment;
	private Context aContext;
	ArrayList<String> data;

	private static final int VIEW_TYPE_DEFAULT = 1;
	private static final int VIEW_TYPE_LOADER = 2;

	/**
	 * Copies the caller's list, so later changes to it show only after addAll.
	 */
	public FreeAudioListAdapter(Context context,ArrayList<String> arrStr,FragementAudio audioFragment) {
		this.aContext = context;
		this.audioFragment=audioFragment;
		this.data =  new ArrayList<String>();
		this.data.addAll(arrStr);
	}

	/**
	 * Replaces the whole copy rather than appending, so a list that is passed in twice creates no
	 * duplicate rows.
	 */
	public void addAll(ArrayList<String> arr) {
		this.data.clear();
		this.data.addAll(arr);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,int position) {
		CellFeedViewHolder holder = (CellFeedViewHolder) viewHolder;

		// getItemViewType always returns the default type, and onCreateViewHolder builds a holder
		// only for that type.
		if (getItemViewType(position) == VIEW_TYPE_DEFAULT) {
			bindDefaultFeedItem(position, holder);
		} else if (getItemViewType(position) == VIEW_TYPE_LOADER) {
			bindLoadingFeedItem(holder);
		}
	}

	private void bindDefaultFeedItem(int position,CellFeedViewHolder holder) {

		String musicname=""+data.get(position).toString();
		holder.tvDisplayName.setText(""+musicname.replaceAll(".mp3", ""));
		// The name compared is the full file name with its extension, matching the entries of the
		// folder scan.
		if(FragementAudio.arrNameList.contains(musicname)){
			holder.ivBtnDownload.setVisibility(View.GONE);
		}else{
			holder.ivBtnDownload.setVisibility(View.VISIBLE);
		}
		
		holder.tvDisplayName.setText(""+data.get(position));
		// Example: row 0 gets #eae8e8 and row 1 gets #f1f0f0, giving striped rows.
		if(position%2==0){
	    	holder.llGridParentCell.setBackgroundColor(Color.parseColor("#eae8e8"));
	    }else{
	    	holder.llGridParentCell.setBackgroundColor(Color.parseColor("#f1f0f0"));
	    }
			// Both tags hold the bound position; they are refreshed on every bind because holders
			// are reused for other rows.
			holder.rlGridCell.setTag(""+position);
			holder.ivBtnDownload.setTag(""+position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		CellFeedViewHolder vh = null;
		
		if(viewType == VIEW_TYPE_DEFAULT){
			View view = LayoutInflater.from(aContext).inflate(R.layout.row_audio_list, parent,false);
			vh = new CellFeedViewHolder(view);
			vh.llGridParentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
			vh.rlGridCell = (RelativeLayout) view.findViewById(R.id.rlGridCell);
			vh.rlGridCell.setOnClickListener(this);
			vh.tvDisplayName = (CustomTextView) view.findViewById(R.id.tvDisplayName);
			vh.ivBtnDownload = (ImageButton) view.findViewById(R.id.ivBtnDownload);
			vh.ivBtnDownload.setImageResource(R.drawable.download_presed);
			vh.ivBtnDownload.setOnClickListener(this);
		}

		return vh;
	}

	@Override
	public int getItemViewType(int position) {

		return VIEW_TYPE_DEFAULT;
	}

	private void bindLoadingFeedItem(CellFeedViewHolder holder) {

	}
	public static class CellFeedViewHolder extends RecyclerView.ViewHolder {

		LinearLayout llGridParentCell;
		RelativeLayout rlGridCell;
		CustomTextView tvDisplayName;
		ImageButton ivBtnDownload;

		public CellFeedViewHolder(View view) {
			super(view);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlGridCell:
		{
			// Converts the string tag set in bindDefaultFeedItem back into a row index.
			int position=Integer.parseInt(""+v.getTag());
			String folderPath = Environment.getExternalStorageDirectory().getPath()+"/"+aContext.getResources().getString(R.string.app_folder_name);
			String audiopath=folderPath+"/music/"+data.get(position).toString();
			File file=new File(audiopath);
			// Only a file that exists on disk is passed on; for Rain.mp3 the activity receives the
			// full path and the name Rain.
			if(file.exists()){
				String audioname=""+data.get(position).toString().replace(".mp3", "");
				((AudioSelectH)aContext).CallAudioIntent(audiopath,audioname);
				}
			
		}
			break;
		case R.id.ivBtnDownload:
			int position=Integer.parseInt(""+v.getTag());
			// Passes the full name with its extension, which downloadMusicTask appends to both the
			// remote path and the local path.
			audioFragment.downloadMusic(data.get(position).toString());
			break;

		default:
			break;
		}
		
	}
}
