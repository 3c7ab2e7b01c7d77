/*
 * Shows the images of one album in a three-column grid, then on Next gathers every picked image
 * from the shared Utils album lists into a database and into Utils.selectImageList before opening
 * SelectImageActivity. onCreate reads the album index from the intent and sets up the ad, the
 * image loader, the slide-in animation, the toolbar buttons and the grid adapter. Next shows a
 * blocking progress dialog and starts getSelection, which builds ImageSelect entries off the UI
 * thread. If any were added, the album lists are cleared and removenullObject sorts the selection
 * before the next screen opens. If none were added, Next is re-enabled and a toast is shown. The
 * pdSelection dialog and the isNext flag are shared by the click handler and both tasks.
 */
package man.love.movie.maker.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import man.love.movie.maker.PreferenceManager;
import man.love.movie.maker.R;
import man.love.movie.maker.adapter.DisplayAllListAdapter;
import man.love.movie.maker.dbhelper.AssetsDataBaseHelper;
import man.love.movie.maker.object.ImageSelect;
import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.view.CustomTextView;

public class DisplayAlbumActivity extends ActionBarActivity {

	Context mContext;

	CustomTextView toolbarTitle;

	ImageButton ivBtnNext;

	ImageButton ivBtnBack;

	// Animation
	LinearLayout llParentView;

	/**
	 * Used both as the duration and as the start delay, so the slide-in waits 300 ms and then runs
	 * for 300 ms.
	 */
	private static final int ANIM_DURATION_ACTIVITY = 300;

	// Universal Image loader
	ImageLoader imageLoader;

	RecyclerView rvAlubmPhotos;

	// adapter variable
	DisplayAllListAdapter allPhotoAdapter;

	int Numboftabs = 2;

	/**
	 * Position of this album in Utils.imageUri, used by onResume's lookup and handed to the grid
	 * adapter.
	 */
	int bucketid = 0;

	// onback button click
	View.OnClickListener onclickBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			BackPressed();

		}
	};

	Boolean isNext = true;

	// onnext button click
	View.OnClickListener onclickNext = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// isNext is set to false once the task starts and set back only when the selection
			// turns out empty, so Next can run again after more images are picked.
			if (isNext) {

				// Not cancelable, so the user cannot act until the empty-selection branch or
				// removenullObject dismisses it.
				pdSelection = new ProgressDialog(mContext,
						R.style.AppDialogTheme);
				pdSelection.setMessage("Preparing...");
				pdSelection.setCancelable(false);
				pdSelection.show();

				new getSelection().execute();
				isNext = false;
			}

		}
	};

	@SuppressLint("InlinedApi")
	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared again in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_display_album);
		mContext = this;
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		initImageLoader();

		// A missing extra falls back to 0, the first album in the list.
		bucketid = getIntent().getIntExtra("bucketid", 0);

		llParentView = (LinearLayout) findViewById(R.id.llParentView);
		startIntroAnimation();

		FindBYID();

		setupRecyclerFeed();

	}

	private void setupRecyclerFeed() {
		rvAlubmPhotos = (RecyclerView) findViewById(R.id.rvAlubmPhotos);

		GridLayoutManager manager = new GridLayoutManager(this, 3);
		rvAlubmPhotos.setLayoutManager(manager);

		allPhotoAdapter = new DisplayAllListAdapter(this, imageLoader, bucketid);
		rvAlubmPhotos.setAdapter(allPhotoAdapter);
		allPhotoAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {

			// Throws if the album list is no longer loaded
			String bucketId = Utils.imageUri.get(bucketid).bucketId;

			if (imageLoader == null) {
				initImageLoader();
			}

		} catch (Exception e) {
			// When the lookup fails, AlbumListActivity is brought forward with CLEAR_TOP; this
			// activity is not finished here.
			Intent in = new Intent(mContext, AlbumListActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
		}
	}

	private void FindBYID() {
		toolbarTitle = (CustomTextView) findViewById(R.id.toolbar_title);
		toolbarTitle.setText("" + getResources().getString(R.string.selectphoto_title));

		ivBtnBack = (ImageButton) findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(onclickBack);

		ivBtnNext = (ImageButton) findViewById(R.id.ivBtnNext);
		ivBtnNext.setOnClickListener(onclickNext);

	}

	/**
	 * Shared by the toolbar back button and the system back key. Both caches of the loader are
	 * emptied before RESULT_OK is returned.
	 */
	private void BackPressed() {
		if (imageLoader != null) {
			imageLoader.clearDiskCache();
			imageLoader.clearMemoryCache();
		}

		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (imageLoader != null) {
			imageLoader.clearDiskCache();
			imageLoader.clearMemoryCache();

			imageLoader = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		BackPressed();
	}

	// Common Task

	private void startIntroAnimation() {
		// Starts the layout one full screen width off to the left, e.g. at -1080 for a 1080 px
		// screen, and slides it to 0.
		int screenWidth = Utils.getScreenWidth();
		llParentView.setTranslationX(-screenWidth);
		llParentView.animate().translationX(0).setDuration(ANIM_DURATION_ACTIVITY)
				.setStartDelay(ANIM_DURATION_ACTIVITY);
	}

	@SuppressWarnings("deprecation")
	private void initImageLoader() {

		// RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory at the cost of
		// alpha; images fade in over 400 ms.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(400)).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(defaultOptions).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	private class getSelection extends AsyncTask<Void, Void, String> {

		// Created in onPreExecute on the UI thread, then written to from doInBackground.
		AssetsDataBaseHelper db = null;

		protected void onPreExecute() {

			try {
				db = new AssetsDataBaseHelper(getApplicationContext());
				// Emptied first, so the rows written below reflect only this pass.
				db.deleteAll();
			} catch (IOException e) {
				e.printStackTrace();
			}

		};

		protected String doInBackground(Void... arg0) {
			try {
				// Walks every album in Utils.imageUri, not only the one on screen, so selections
				// made in other albums are included.
				int length = Utils.imageUri.size();
				for (int i = 0; i < length; i++) {
					int len = Utils.imageUri.get(i).images.size();
					for (int j = 0; j < len; j++) {
						int imgPos = Utils.imageUri.get(i).images.get(j).imgPos;
						int imgId = Utils.imageUri.get(i).images.get(j).imgId;

						// A non-negative imgPos is taken as that image's selection position.
						// Otherwise the image is kept only if its imgId is a key in
						// Utils.listImgid, and the mapped value becomes its position.
						if (imgPos >= 0) {
							int idx = 0;
							boolean checkImgID = false;
							int tmplen = Utils.selectTmpImageList.size();

							// / Check Selection is already in List Or Not
							for (int k = 0; k < tmplen; k++) {
								if (Utils.selectTmpImageList.get(k).imgId == imgId) {
									idx = k;
									checkImgID = true;
									break;
								}
							}

							ImageSelect selval = new ImageSelect();

							// A counter persisted through PreferenceManager gives each new entry a
							// fresh id. For example, a stored 5 gives this entry 5 and stores 6.
							int index = PreferenceManager.getIndexId();
							selval.indexId = index;
							PreferenceManager.setIndexId(index + 1);

							selval.imgId = imgId;
							selval.bucketId = Utils.imageUri.get(i).bucketId;
							selval.imgUri = Utils.imageUri.get(i).images.get(j).imgUri
									.toString();

							// An image already in the temporary list keeps its earlier crop index
							// and position instead of the album's imgPos.
							if (checkImgID) {

								// Set Crop Position If Image is alrady Croped
								// n
								// add in List
								selval.cropIndex = Utils.selectTmpImageList
										.get(idx).cropIndex;

								// Get Img Position
								selval.imgPos = Utils.selectTmpImageList
										.get(idx).imgPos;

							} else {
								// New Image added with no crop
								selval.cropIndex = -1;

								// Get Img Position
								selval.imgPos = imgPos;

							}

							// Each entry goes both to the database and to the end of
							// Utils.selectImageList, which is not emptied here.
							db.addImageDetail(selval);
							Utils.selectImageList.add(selval);
						} else {

							if (Utils.listImgid.containsKey(imgId)) {

								int idx = 0;
								boolean checkImgID = false;
								int tmplen = Utils.selectTmpImageList.size();

								// / Check Selection is already in List Or Not
								for (int k = 0; k < tmplen; k++) {
									if (Utils.selectTmpImageList.get(k).imgId == imgId) {
										idx = k;
										checkImgID = true;
										break;
									}
								}

								ImageSelect selval = new ImageSelect();

								int index = PreferenceManager.getIndexId();
								selval.indexId = index;
								PreferenceManager.setIndexId(index + 1);

								selval.imgId = imgId;
								selval.bucketId = Utils.imageUri.get(i).bucketId;
								selval.imgUri = Utils.imageUri.get(i).images
										.get(j).imgUri.toString();

								if (checkImgID) {

									// Set Crop Position If Image is alrady
									// Croped
									// n
									// add in List
									selval.cropIndex = Utils.selectTmpImageList
											.get(idx).cropIndex;

									// Get Img Position
									selval.imgPos = Utils.selectTmpImageList
											.get(idx).imgPos;

								} else {
									// New Image added with no crop
									selval.cropIndex = -1;

									// Get Img Position
									selval.imgPos = Utils.listImgid.get(imgId);

								}

								db.addImageDetail(selval);
								Utils.selectImageList.add(selval);

							}

						}

					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			// An ArrayIndexOutOfBoundsException ends the scan early but keeps the entries already
			// added. The returned value is not read by onPostExecute.
			return null;

		}

		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		protected void onPostExecute(String result) {

			// Any entry at all counts as a selection, including ones carried over from
			// Utils.listImgid.
			if (Utils.selectImageList.size() > 0) {

				if (Utils.imageUri.size() > 0) {
					// Once this list is empty, a later onResume here fails the
					// Utils.imageUri.get(bucketid) lookup and returns to AlbumListActivity.
					Utils.imageUri.clear();

				}

				if (Utils.imageUri2.size() > 0) {
					Utils.imageUri2.clear();

				}

				// The dialog stays up through this second task and is dismissed in its
				// onPostExecute.
				new removenullObject().execute();

			} else {
				if (pdSelection != null && pdSelection.isShowing()) {
					pdSelection.dismiss();
				}
				// Lets Next be tapped again after the user picks images.
				isNext = true;
				Toast.makeText(mContext, "Select At Least One Image", Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Created by the Next handler and dismissed by whichever task finishes the flow.
	 */
	ProgressDialog pdSelection = null;

	class removenullObject extends AsyncTask<Void, Void, String> {

		protected String doInBackground(Void... arg0) {

			// Orders entries by ascending imgPos. For example, positions 2, 0, 1 become 0, 1, 2.
			Comparator<ImageSelect> listComparator = new Comparator<ImageSelect>() {

				@Override
				public int compare(ImageSelect s1, ImageSelect s2) {
					return Integer.valueOf(s1.imgPos).compareTo(
							Integer.valueOf(s2.imgPos));
				}
			};

			// Sorts the shared list in place off the UI thread, before SelectImageActivity reads
			// it.
			Collections.sort(Utils.selectImageList, listComparator);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			if (pdSelection != null && pdSelection.isShowing()) {
				pdSelection.dismiss();
			}
			// This activity is left running behind the new screen, and CLEAR_TOP brings an
			// existing SelectImageActivity forward.
			Intent in = new Intent(DisplayAlbumActivity.this,
					SelectImageActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);

		}
	}

}
