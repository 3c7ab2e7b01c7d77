/*
 * Shows the app's saved videos. It queries MediaStore for videos whose file path contains the
 * app_folder_name string, newest first by date taken, and gives the cursor to a VideoListAdapter.
 * setupRecyclerFeed must run before the query because it creates that adapter. Both the adapter
 * setup and the create button cast pageContext to MainActivity, so the hosting activity must be a
 * MainActivity. refreshCursor reruns the same query after a deletion and swaps the adapter's
 * cursor.
 */
package man.love.movie.maker.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import man.love.movie.maker.R;
import man.love.movie.maker.activity.MainActivity;
import man.love.movie.maker.adapter.VideoListAdapter;

public class MyVideoFragment extends Fragment{
	
	RecyclerView rvVideoList;
	VideoListAdapter videoListAdapter;
	LinearLayout llCreateStory;
	ImageButton ivBtnCreate;
	Context pageContext;
	ImageLoader imageLoader;
	public MyVideoFragment()
	{
		
	}
	
	public MyVideoFragment(Context context,ImageLoader imageloader)
	{
		pageContext = context;
		imageLoader=imageloader;
	}
	
	/**
	 * A fragment that the system recreates comes through the no-argument constructor, so it takes
	 * its screen and the shared image loader here.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		pageContext = context;
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		View v = inflater.inflate(R.layout.activity_video_list, container,false);
		
		llCreateStory = (LinearLayout) v.findViewById(R.id.llCreateStroy);
		ivBtnCreate = (ImageButton) v.findViewById(R.id.ivBtnCreate);
		ivBtnCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((MainActivity) pageContext).callCreate();
			}
		});
		setupRecyclerFeed(v);
		// The % on both sides matches the folder name anywhere in the stored path, not only as a
		// whole directory name.
		String[] whereData = { "%"+getResources().getString(R.string.app_folder_name)+"%" };
		String[] projection = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.DATE_ADDED };
		try {
			Cursor ecursor = pageContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,MediaStore.Video.Media.DATA + " like ? ", whereData,MediaStore.Video.Media.DATE_TAKEN + " DESC");
			// The adapter is attached before it receives the cursor; videoListAdapter must already
			// exist from setupRecyclerFeed.
			rvVideoList.setAdapter(videoListAdapter);
			videoListAdapter.changeCursor(ecursor);
			videoListAdapter.notifyDataSetChanged();
			// With no matching videos, the create prompt replaces the list; otherwise the list is
			// shown and the prompt hidden.
			if(ecursor.getCount() <= 0) {
				llCreateStory.setVisibility(View.VISIBLE);
				rvVideoList.setVisibility(View.GONE);
			} else {
				llCreateStory.setVisibility(View.GONE);
				rvVideoList.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
		return v;
	}

	private void setupRecyclerFeed(View view) {
		rvVideoList = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);

		// Lay out extra space beyond the visible area
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				pageContext) {
			@Override
			protected int getExtraLayoutSpace(RecyclerView.State state) {
				// The value is in pixels; rows this far past the visible edge are laid out ahead
				// of scrolling.
				return 300;
			}
		};

		rvVideoList.setLayoutManager(linearLayoutManager);
		videoListAdapter = new VideoListAdapter(pageContext, imageLoader, (MainActivity) pageContext);
	}
	
	
	public void refreshCursor() {
		// The dialog is shown and dismissed within this one call, on the calling thread, around
		// the query.
		ProgressDialog pd = new ProgressDialog(pageContext, R.style.AppDialogTheme);
		pd.setMessage("Deleting Video....");
		pd.setCancelable(false);
		pd.show();
		String[] whereData = { "%"+getResources().getString(R.string.app_folder_name)+"%" };
		String[] projection = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.DATE_ADDED };
		// Same selection, arguments and order as in onCreateView, so the refreshed list matches
		// the first one.
		Cursor ecursor =pageContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,MediaStore.Video.Media.DATA + " like ? ", whereData,MediaStore.Video.Media.DATE_TAKEN + " DESC");
		// Only the adapter's cursor changes here; the create prompt keeps the visibility set in
		// onCreateView even if this query returns no rows.
		videoListAdapter.changeCursor(ecursor);
		videoListAdapter.notifyDataSetChanged();
		if (pageContext!=null) {
			// The toast text is fixed and is shown whether or not any row left the cursor.
			Toast.makeText(pageContext, "Video Deleted Successfully", Toast.LENGTH_SHORT).show();
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
}
