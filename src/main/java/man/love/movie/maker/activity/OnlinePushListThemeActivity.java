/*
 * Shows a list of downloadable themes. onCreate collects the frames already stored under the app's
 * VideoFrame folder into list, then starts PrefetchData, whose onlistLoaded callback adds remote
 * thumbnail entries to data unless a local folder has the same name. SimpleAdapter renders data,
 * and a tap on a row or its button goes to runOnGridItemClick, which either starts DownloadData
 * for a remote entry or hands a local path straight to onDownloadCompleted. That method stores the
 * chosen frame folder and the push flags in Utils and opens AlbumListActivity, while pd blocks the
 * screen from onCreate until the list loads or the connection check fails.
 */
package man.love.movie.maker.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import man.love.movie.maker.R;
import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.webservice.DownloadData;
import man.love.movie.maker.webservice.HsItem;
import man.love.movie.maker.webservice.MyDownloadListener;
import man.love.movie.maker.webservice.PrefetchData;
import man.love.movie.maker.webservice.onDataLoad;

public class OnlinePushListThemeActivity extends ActionBarActivity implements onDataLoad,AdapterView.OnItemClickListener, MyDownloadListener{

	/**
	 * Non-cancelable dialog shown in onCreate and dismissed once onlistLoaded runs or
	 * isInternetAvailable reports no connection.
	 */
	ProgressDialog pd;

	/**
	 * Remote themes shown by the adapter; positions passed to runOnGridItemClick index into this
	 * list.
	 */
	ArrayList<HsItem> data = new ArrayList<HsItem>();
	SimpleAdapter adapter;

	/**
	 * Frames already on disk, one per subfolder of VideoFrame; used here only to skip remote names
	 * that match a local folder.
	 */
	ArrayList<HsItem> list = new ArrayList<HsItem>();

	ImageButton ivBtnBack;

	@Override
	public void onBackPressed() {
		super.onBackPressed();


		Intent in = new Intent(OnlinePushListThemeActivity.this,MainActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(in);
		finish();
	}
	Boolean isPush = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_list_theme); 

		isPush = getIntent().getBooleanExtra("isPush", false);

		// Screen size in pixels is stored in the shared Utils fields.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Utils.width = metrics.widthPixels;
		Utils.height = metrics.heightPixels;

		pd = new ProgressDialog(OnlinePushListThemeActivity.this);
		pd.setMessage("Loading theme...");
		pd.setCancelable(false);
		pd.show();

		ListView lv = (ListView)findViewById(R.id.listView1);
		ivBtnBack= (ImageButton) findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				OnlinePushListThemeActivity.this.onBackPressed();
			}
		});
		
		adapter = new SimpleAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		// Creates the folder on first run, since listFiles returns null for a folder that does not
		// exist.
		File root = new File(getFilesDir() + "/VideoFrame");
		if (!root.exists()) {
			root.mkdirs();
		}

		File[] localList = root.listFiles();
		for(File path :localList){

			HsItem localItem = new HsItem("file://"+path.getAbsolutePath()+"/frame.png", path.getName(), true);
			list.add(localItem);
		}

		// Loads the remote theme names in the background; results arrive in onlistLoaded or the
		// internet callbacks.
		new PrefetchData(this, "n").execute();

		
	}

	@Override
	public void onlistLoaded(String[] paths) {

		// For each remote name, the inner loop stops at the first local folder with that name,
		// leaving addItem false; with no match it ends true. For example, with local folders x and
		// y, remote y sets true at x, then false at y, and is skipped.
		boolean addItem = false;
		for (String st : paths) {
			for(HsItem localItem : list){
				File frameFile = new File(localItem.path);
				if(frameFile.getParentFile().getName().equals(st)){
					addItem = false;
					break;
				}else{
					addItem = true;
					continue;
				}
			}

			// With no local frames the inner loop never runs, so the flag is forced true here.
			if(list.size() == 0){
				addItem = true;
			}

			if(addItem){
				// Only names containing thumb become entries; the image URL is built from the name
				// plus .png, and the item is marked not available so a tap downloads it.
				if(st.contains("thumb")){

					String path = "http://moviemaker-themes.example/moviemaker/themes/"+st+ ".png";
					HsItem item = new HsItem(path, st, false);
					data.add(item);
				}
			}
		}



		// The list is refreshed before the dialog is dismissed, so the rows are already filled
		// when the screen unblocks.
		adapter.notifyDataSetChanged();

		if(pd!= null){
			if(pd.isShowing()){
				pd.dismiss();
			}
		}

	}


	@Override
	public void isInternetAvailable(boolean isInternetAvailable) {	
		// Only a missing connection acts here, and finish is reached only while the dialog is
		// still showing.
		if(!isInternetAvailable){
			if(pd!= null){
				if(pd.isShowing()){
					pd.dismiss();
					finish();
				}
			}
		}
	}

	/**
	 * For a remote entry, the folder URL is the thumbnail URL with /name.png removed. For example,
	 * .../themes/n_thumb_x_1.png with filename n_thumb_x_1 becomes .../themes, which goes to
	 * DownloadData with the name.
	 */
	void runOnGridItemClick(int pos){
		HsItem mItem = data.get(pos);

		if(!mItem.isAvailable){
			String folderUrl = mItem.path.replace("/"+mItem.filename+".png", "");
			new DownloadData(OnlinePushListThemeActivity.this, folderUrl, mItem.filename).execute();
		}else{
			onDownloadCompleted(mItem.path);

		}

	}

	@Override
	public void onDownloadCompleted(String destPath) {
		Utils.isFromOnlineFrame = true;
		Utils.onlineFramePath = destPath.replace("file://", "").replace("/frame.png", "");
		
		Utils.isFromPush = true;
		finish();
		
		Intent intent = new Intent( OnlinePushListThemeActivity.this,AlbumListActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	@Override
	public void isInternetNotAvailable() {
		finish();
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
	}

	@Override
	public void onDownloadStarted(String srcLink) {

	}

	@Override
	public void onDownloadInterrupted() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/********************* adapter class ******************/

	class SimpleAdapter extends BaseAdapter
	{
		@Override
		public int getCount() { 
			return data.size();
		}

		@Override
		public Object getItem(int position) { 
			return data.get(position);
		}

		@Override
		public long getItemId(int position) { 
			return position;
		}

		private class ViewHolder { 
			ImageView imageView;
			ImageButton btndownload;
			TextView tvTitle,tvDownload;
			LinearLayout ll_row;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.raw_online_theme, null);
				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.title);
				holder.tvDownload = (TextView) convertView.findViewById(R.id.tvDownload);
				holder.btndownload = (ImageButton) convertView.findViewById(R.id.btndownload);
				holder.ll_row = (LinearLayout)convertView.findViewById(R.id.ll_row);


				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows alternate between two backgrounds by even and odd position.
			if(position%2==0){
				holder.ll_row.setBackgroundResource(R.drawable.list_thumb_2);
			}else{
				holder.ll_row.setBackgroundResource(R.drawable.list_thumb_1);
			}

			HsItem mItem = (HsItem) getItem(position);

			Picasso.with(getApplicationContext()).load(mItem.path).into(holder.imageView);

			// The title drops the n_thumb_ prefix and everything from the last underscore, e.g.
			// n_thumb_tv_3 gives tv and then TV Frame. The name must keep an underscore after the
			// prefix, or lastIndexOf returns -1 and substring throws.
			String fileName = mItem.filename.replace("n_thumb_","");
			fileName = fileName.substring(0,fileName.lastIndexOf("_"));
			if(fileName.contains("wooodn")){
				fileName = "Wooden Frame";
			}else if(fileName.contains("tv")){
				fileName = "TV Frame";
			}
			holder.tvTitle.setText(""+fileName);
			if(mItem.isAvailable){
				holder.tvDownload.setText("Apply");
			}else{
				holder.tvDownload.setText("Download");

			}
			// Both listeners are set again on every bind, so a recycled row acts on its current
			// position.
			holder.btndownload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					runOnGridItemClick(position);
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					runOnGridItemClick(position);
				}
			});

			return convertView;
		} 
	} 

	/********************* adapter class ends ******************/

}
