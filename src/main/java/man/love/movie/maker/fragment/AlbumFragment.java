/*
 * Lists the device's image folders for picking. A background task queries MediaStore for every
 * image outside the bucket whose display name is app_folder_name, sorted so each bucket's rows are
 * contiguous, and builds two results in one pass. data gets one GallaryAlbum per bucket, holding
 * the URI and id of that bucket's first existing image, and backs the AlbumListAdapter.
 * Utils.imageUri gets one SelectBucketImage per bucket, listing all its existing images.
 * onPreExecute must run before getMedia, since it clears Utils.imageUri and creates the data list
 * the loop appends to.
 */
package man.love.movie.maker.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import man.love.movie.maker.R;
import man.love.movie.maker.activity.AlbumListActivity;
import man.love.movie.maker.adapter.AlbumListAdapter;
import man.love.movie.maker.object.AlbumImageSelect;
import man.love.movie.maker.object.GallaryAlbum;
import man.love.movie.maker.object.SelectBucketImage;
import man.love.movie.maker.utils.Utils;

@SuppressLint("ValidFragment")
public class AlbumFragment extends Fragment {
	RecyclerView rvAlbumLList;
	ArrayList<GallaryAlbum> data = null;
	SelectBucketImage selection = null;
	String lastBucketID = "";
	ArrayList<AlbumImageSelect> albumdata = null;
	AlbumListAdapter albumAdapter;
	ProgressDialog pdSelection = null;
	private static final int RESULT_FROM_DISPLAYACTIVITY = 11;
	public static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";
	Context pageContext;
	ImageLoader imageLoader;
	String Appname;

	public AlbumFragment() {

	}

	/**
	 * The no-argument constructor leaves pageContext and imageLoader to onAttach.
	 */
	public AlbumFragment(Context ctx, ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		this.pageContext = ctx;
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

		View v = inflater.inflate(R.layout.view_album_photos, container, false);
		setupRecyclerFeed(v);
		return v;
	}

	private void setupRecyclerFeed(View v) {
		rvAlbumLList = (RecyclerView) v.findViewById(R.id.rvAlubmPhotos);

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

		rvAlbumLList.setLayoutManager(linearLayoutManager);
		new getMediaAsync().execute();
	}

	private void getMedia() {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		String[] projection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		ArrayList<String> ids = new ArrayList<String>();
		
		try {
			// If the string resource cannot be read, the literal folder name below is excluded
			// instead.
			Appname = getResources().getString(R.string.app_folder_name);
		} catch (Exception e) {
			Appname = "MovieMaker";
		}
		
		String[] selectionArgs = { Appname };
		// Sorting by bucket name, then bucket id, keeps each bucket's images together even when two
		// folders share a name, which the grouping loop relies on. Within a bucket, the highest
		// _ID comes first.
		Cursor cursor = pageContext.getContentResolver().query(uri,
				projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME
				+ " != ?", selectionArgs,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC,"
						+ MediaStore.Images.Media.BUCKET_ID + " ASC,"
						+ MediaStore.Images.Media._ID + " DESC");

		// Example with rows A1, A2, B1, where A and B are bucket ids and all files exist. A1 adds
		// album A to data; A2 only joins albumdata. B1 brings a new id different from
		// lastBucketID, so {A, [A1, A2], count 2} goes into Utils.imageUri and a fresh selection
		// starts. The flush after the loop then adds {B, [B1], 1}.
		if (cursor.getCount() >= 0 && cursor.moveToFirst()) {
			int bucketColumn = cursor
					.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int idColumn = cursor
					.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
			int mediaColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			// Seeding lastBucketID with the first row's bucket keeps the first album from flushing
			// an empty selection.
			lastBucketID = cursor.getString(idColumn);
			selection = new SelectBucketImage();
			albumdata = new ArrayList<>();
			selection.bucketId = lastBucketID;
			do {
				GallaryAlbum gallaryAlbum = new GallaryAlbum();
				gallaryAlbum.bucketName = cursor.getString(bucketColumn);
				gallaryAlbum.bucketId = cursor.getString(idColumn);
				int imageID = cursor.getInt(mediaColumn);
				Uri imguri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,Integer.toString(imageID));
				
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
    			File image = new File(path);
    			// A row whose file no longer exists on disk is skipped, so it appears neither as
    			// an album image nor in any selection.
    			if (image.exists())
    			{
    				AlbumImageSelect albumimg = new AlbumImageSelect();
    				// The ids check lets only the first existing image of each bucket create an
    				// album entry. For each bucket after the first, that same moment flushes the
    				// previous bucket.
    				if (!ids.contains(gallaryAlbum.bucketId)) {
    					ids.add(gallaryAlbum.bucketId);
    					gallaryAlbum.imgUri = imguri;
    					gallaryAlbum.imgId = imageID;
    					data.add(gallaryAlbum);
    					// The flush runs before albumimg is added below, so the new bucket's first
    					// image goes into the fresh list, not the one just stored.
    					if (!lastBucketID.equals(gallaryAlbum.bucketId)) {
    						selection.bucketId = lastBucketID;
    						selection.images = new ArrayList<>();
    						// The images are copied into a new list because albumdata is replaced
    						// right after.
    						selection.images.addAll(albumdata);
    						selection.count = albumdata.size();
    						Utils.imageUri.add(selection);
    						lastBucketID = gallaryAlbum.bucketId;
    						selection = new SelectBucketImage();
    						albumdata = new ArrayList<>();
    					}
    				}
    				albumimg.imgUri = imguri;
    				albumimg.imgId = imageID;
    				albumimg.imgPos = -1;
    				albumdata.add(albumimg);
    			}
				
			} while (cursor.moveToNext());

			// The last bucket is never followed by a new id, so its images are stored here after
			// the loop.
			selection.bucketId = lastBucketID;
			selection.images = new ArrayList<>();
			selection.images.addAll(albumdata);
			selection.count = albumdata.size();
			Utils.imageUri.add(selection);
		}
		cursor.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 11 refresh the list.
		if (requestCode == RESULT_FROM_DISPLAYACTIVITY && albumAdapter != null) {
			albumAdapter.notifyDataSetChanged();
		}
	}

	class getMediaAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			pdSelection = new ProgressDialog(pageContext,
					R.style.AppDialogTheme);
			pdSelection.setMessage("Preparing...");
			pdSelection.setCancelable(false);
			pdSelection.show();

			// Emptying the shared list first keeps a rerun of the task from adding a second copy
			// of every bucket.
			if (Utils.imageUri.size() > 0) {
				Utils.imageUri.clear();
			}
			data = new ArrayList<>();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			getMedia();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pdSelection != null && pdSelection.isShowing()) {
				pdSelection.dismiss();
			}
			// An empty data list means no existing image was found outside the excluded bucket, so
			// the user gets a toast instead of an adapter.
			if (data.size() > 0) {
				albumAdapter = new AlbumListAdapter(pageContext, imageLoader,
						data);
				rvAlbumLList.setAdapter(albumAdapter);
			} else {
				Toast.makeText(pageContext, "No Media Record Found",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (albumAdapter != null) {
			albumAdapter.notifyDataSetChanged();
		}
		// The activity's picture counter is set from the size of Utils.listBid each time the
		// fragment resumes.
		AlbumListActivity.setPicCounter(Utils.listBid.size());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// When the page becomes visible while the fragment is already resumed, onResume is not
		// called again by the system, so it is run here to refresh the list and counter.
		if (isVisibleToUser && isResumed()) {
			onResume();
		}
	}

}
