/*
 * Lists songs bundled as app assets, one StaticData per row, on alternating backgrounds. Tapping a
 * row stores its position in the shared position field and starts CopyAssetToSdcard. That task
 * copies the asset into a song subfolder of the app folder on external storage, while a dialog
 * that cannot be cancelled is shown. The pd field connects the dialog opened in onPreExecute to
 * its dismissal in onPostExecute.
 */
package man.love.movie.maker.audio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import man.love.movie.maker.R;
import man.love.movie.maker.view.CustomTextView;

public class StaticAudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

	private Context aContext;
	/**
	 * Written by onClick and read by the copy task in the background, so it names the row tapped
	 * last.
	 */
	int position;
	ArrayList<StaticData> audioList;

	ProgressDialog pd = null;

	private static final int VIEW_TYPE_DEFAULT = 1;
	private static final int VIEW_TYPE_LOADER = 2;

	public StaticAudioListAdapter(Context context,ArrayList<StaticData> audioDataList) {
		this.aContext = context;
		// Keeps the caller's list itself rather than a copy, so changes made to it appear after
		// the adapter is notified.
		this.audioList=audioDataList;
		
		
	}

	@Override
	public int getItemCount() {
		return audioList.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,int position) {

		CellFeedViewHolder holder = (CellFeedViewHolder) viewHolder;

		if (getItemViewType(position) == VIEW_TYPE_DEFAULT) {
			bindDefaultFeedItem(position, holder);
		} else if (getItemViewType(position) == VIEW_TYPE_LOADER) {
			bindLoadingFeedItem(holder);
		}

	}

	private void bindDefaultFeedItem(int position,CellFeedViewHolder holder) {
		holder.tvDisplayName.setText(""+audioList.get(position).audioname);
		// Only the row cell is tagged, since it is the only view with this adapter as its
		// listener.
		holder.rlGridCell.setTag(""+position);
		
		if(position%2==0){
			holder.llGridParentCell.setBackgroundColor(Color.parseColor("#eae8e8"));
	    }else{
	    	holder.llGridParentCell.setBackgroundColor(Color.parseColor("#f1f0f0"));
	    }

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

		public CellFeedViewHolder(View view) {
			super(view);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the row position set in bindDefaultFeedItem.
		position=Integer.parseInt(""+v.getTag());
		new CopyAssetToSdcard().execute();
	}
	class CopyAssetToSdcard extends AsyncTask<Void, Void, Boolean>{
		String[] args = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			String tmppath = Environment.getExternalStorageDirectory().getPath()+"/"+aContext.getResources().getString(R.string.app_folder_name)+"/song";
			File f = new File(tmppath);
			if(!f.exists()){
				// mkdir creates only the song folder itself, so the app folder must already exist.
				f.mkdir();
			}
			// Example: audioname Love is saved as song/Love.mp3 inside the app folder.
			String outputpath=tmppath+"/"+audioList.get(position).audioname+".mp3";
			AssetManager assetManager = aContext.getAssets();
		    try {
		        // audiopath is a path relative to the app's assets and is opened through the
		        // AssetManager.
		        InputStream in = assetManager.open(audioList.get(position).audiopath);
		        OutputStream out = new FileOutputStream(new File(outputpath));
		        copyFile(in, out);
		        in.close();
		        out.flush();
		        out.close();
		    } catch (Exception e) {
		        // Errors are only logged; onPostExecute ignores the result and just closes the
		        // dialog.
		        Log.e("tag", e.getMessage());
		    }
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			pd = new ProgressDialog(aContext,R.style.AppDialogTheme);
			pd.setMessage("Loading.. ");
			pd.setCancelable(false);
			pd.show();
		}
	}

    /**
     * Copies in 1024-byte chunks until read returns -1; it does not close either stream, so the
     * caller closes them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
	        byte[] buffer = new byte[1024];
	        int read;
	        while((read = in.read(buffer)) != -1){
	          out.write(buffer, 0, read);
	        }
	    }
}
