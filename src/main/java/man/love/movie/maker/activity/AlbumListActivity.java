/*
 * Runs a two-tab photo picker, with a photos page and an albums page in a ViewPager, plus back and
 * next toolbar buttons and a picture counter that other code updates through the static
 * setPicCounter. onCreate empties the shared Utils.selectImageList, sets up the image loader,
 * binds the views and builds the pager, whose adapter gets this activity's ImageLoader. Pressing
 * next shows a blocking progress dialog and runs getSelection. That task clears the assets
 * database and walks Utils.imageUri to rebuild the selection in both the database and the list,
 * then chains removenullObject to sort it and open SelectImageActivity. Ads are reloaded on every
 * resume and shown after back, after opening an album or after the final transition.
 */
package man.love.movie.maker.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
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
import man.love.movie.maker.dbhelper.AssetsDataBaseHelper;
import man.love.movie.maker.fragment.ViewPagerMainAdapter;
import man.love.movie.maker.object.ImageSelect;
import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.view.CustomTextView;

public class AlbumListActivity extends ActionBarActivity {
	Context mContext;
	public static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";
	/**
	 * Static so the static setPicCounter can reach it; it is only assigned in FindByID, so calling
	 * setPicCounter before onCreate throws NullPointerException.
	 */
	static CustomTextView toolbarnofpics;
	FrameLayout flTab;
	TextView tvTabFirst, tvTabSecond;
	View viewFirst, viewSecond;
	ViewPager pager;
	CustomTextView toolbarTitle;
	ImageButton ivBtnBack,ivBtnNext;
	ViewPagerMainAdapter adapter;
	int Numboftabs = 2;
	Toolbar mToolbar;
	private static final int RESULT_FROM_DISPLAYACTIVITY=11;
	/**
	 * Wraps the count in parentheses, e.g. 3 becomes "(3)".
	 */
	public static void setPicCounter(int no) {
		toolbarnofpics.setText("(" + no + ")");
	}
	public static void startAlbumListFromLocation(int[] startingLocation,
			Activity startingActivity) {
		Intent intent = new Intent(startingActivity, AlbumListActivity.class);
		intent.putExtra(AlbumListActivity.ARG_REVEAL_START_LOCATION,
				startingLocation);
		startingActivity.startActivity(intent);
	}
	/**
	 * Same as startAlbumListFromLocation but uses startActivityForResult, so the caller gets a
	 * result under requestCode.
	 */
	public static void startAlbumListFromLocationAdd(int[] startingLocation,
			Activity startingActivity,int requestCode) {
		Intent intent = new Intent(startingActivity, AlbumListActivity.class);
		intent.putExtra(AlbumListActivity.ARG_REVEAL_START_LOCATION,
				startingLocation);
		startingActivity.startActivityForResult(intent,requestCode);
	}
	LinearLayout rlParentView;

	private InterstitialAd iad;
	@Override
	protected void onResume() {
		
		
		// A fresh interstitial is built and loaded on every resume, replacing the previous one;
		// this is the first assignment of iad, which onBackPressed, callBucketDisplay and
		// removenullObject dereference.
		iad = new InterstitialAd(this);

		iad.setAdUnitId(getString(R.string.maninterestial));

		AdRequest adRequest = new AdRequest.Builder().build();
		
		
		// Load ads into Interstitial Ads
		iad.loadAd(adRequest);

		AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest bannerRequest = new AdRequest.Builder().build();
        adView.loadAd(bannerRequest);
		

		super.onResume();
		// onDestroy sets imageLoader to null, so this guard rebuilds it when needed.
		if (imageLoader == null) {
			// Initialize Image Loader
			initImageLoader();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_list);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext = this;
		
		// Must run before setViewPager, because the adapter is handed the imageLoader reference at
		// construction.
		if (imageLoader == null) {
			// Initialize Image Loader
			initImageLoader();
		}

		// Starts each picking session with an empty selection; getSelection only ever appends to
		// this list.
		if (Utils.selectImageList.size() > 0)
			Utils.selectImageList.clear();
		rlParentView = (LinearLayout) findViewById(R.id.rlParentView);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		
		FindByID();
		
		setViewPager();
	}

	private void FindByID() {
		flTab = (FrameLayout) findViewById(R.id.flTab);
		tvTabFirst = (TextView) findViewById(R.id.tvTabFirst);
		tvTabFirst.setOnClickListener(onclickFirstTab);
		tvTabSecond = (TextView) findViewById(R.id.tvTabSecond);
		tvTabSecond.setOnClickListener(onclickSecondTab);
		viewFirst = findViewById(R.id.vFirstUnderline);
		viewSecond = findViewById(R.id.vSecondUnderline);
		toolbarTitle = (CustomTextView) findViewById(R.id.toolbar_title);
		toolbarnofpics = (CustomTextView) findViewById(R.id.toolbar_counter);
		ivBtnBack = (ImageButton) findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(onclickBack);
		ivBtnNext = (ImageButton) findViewById(R.id.ivBtnNext);
		ivBtnNext.setOnClickListener(onclickNext);
		
		
		
		// Tab 0 is photos and tab 1 is albums, matching the page indices used by the tab listeners
		// and the page-change listener.
		tvTabFirst.setText("PHOTOS");
		tvTabSecond.setText("ALBUMS");
	}

	View.OnClickListener onclickFirstTab = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resets both tabs, highlights this one and then switches the page; the page-change
			// listener also fires and repeats the highlighting.
			setTabSelection();
			tvTabFirst.setTextColor(getResources().getColor(R.color.primary_color));
			viewFirst.setVisibility(View.VISIBLE);
			pager.setCurrentItem(0);
		}
	};
	View.OnClickListener onclickSecondTab = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setTabSelection();
			tvTabSecond.setTextColor(getResources().getColor(R.color.primary_color));
			viewSecond.setVisibility(View.VISIBLE);
			pager.setCurrentItem(1);
		}
	};
	View.OnClickListener onclickBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	View.OnClickListener onclickNext = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog cannot be cancelled and stays up until getSelection finds nothing or
			// removenullObject finishes.
			pdSelection = new ProgressDialog(mContext,R.style.AppDialogTheme);
			pdSelection.setMessage("Preparing...");
			pdSelection.setCancelable(false);
			pdSelection.show();
			new getSelection().execute();
			
		}
	};

	private void setViewPager() {
		pager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new ViewPagerMainAdapter(getSupportFragmentManager(),
				Numboftabs,mContext,imageLoader);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
		setTabSelection();
		tvTabFirst.setTextColor(getResources().getColor(R.color.primary_color));
		viewFirst.setVisibility(View.VISIBLE);

		// Keeps the tab highlight in sync when the user swipes, and asks the adapter to refresh
		// its pages each time a page is selected.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTabSelection();
				if (position == 0) {
					tvTabFirst.setTextColor(getResources().getColor(R.color.primary_color));
					viewFirst.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} else if (position == 1) {
					tvTabSecond.setTextColor(getResources().getColor(R.color.primary_color));
					viewSecond.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} 
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	/**
	 * Puts both tabs in the unselected state (gray text, hidden underline); every caller then
	 * highlights exactly one tab.
	 */
	private void setTabSelection() {
		tvTabFirst.setTextColor(Color.GRAY);
		viewFirst.setVisibility(View.INVISIBLE);
		tvTabSecond.setTextColor(Color.GRAY);
		viewSecond.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Clears both caches and drops the reference, so the next onCreate or onResume builds a
		// new loader.
		if (imageLoader != null) {
			imageLoader.clearDiskCache();
			imageLoader.clearMemoryCache();
			imageLoader = null;
		}
	}

	public void onBackPressed() {
		finish();
		
		if (iad.isLoaded()) {
            iad.show();
        }
		super.onBackPressed();
	}

	// Image Loader
	ImageLoader imageLoader;

	/**
	 * RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888. WeakMemoryCache lets
	 * the garbage collector reclaim cached bitmaps, and images fade in over 400 ms.
	 */
	private void initImageLoader() {

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(400)).build();
		
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(defaultOptions).build();
		

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}



	ProgressDialog pdSelection=null;
	private class getSelection extends AsyncTask<Void, Void, String> {
		AssetsDataBaseHelper db = null;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background walk and empties the stored image
			// details, so the database ends up holding only this run's selection.
			try {
				db= new AssetsDataBaseHelper(getApplicationContext());
				db.deleteAll();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		@Override
		protected String doInBackground(Void... arg0) {
			try {

				
				int length = Utils.imageUri.size();
				int len;
				// Visits every image j of every bucket i. An image with imgPos >= 0 is taken with
				// that position. A negative imgPos is taken only if listImgid holds its imgId, and
				// then the position comes from that map.
				for (int i = 0; i < length; i++) {
					len = Utils.imageUri.get(i).images.size();
					for (int j = 0; j < len; j++) {
						int imgPos=Utils.imageUri.get(i).images.get(j).imgPos;
						final int imgId=Utils.imageUri.get(i).images.get(j).imgId;
						if(imgPos>=0){
							int tmplen = Utils.selectTmpImageList.size();
							boolean found=false;
							int tmpidx=0;
							// Linear search of the earlier selection for the same imgId; on a
							// match tmpidx is its index, e.g. ids [5, 9] and imgId 9 give found
							// with tmpidx 1.
							for (int k = 0; k < tmplen; k++) {
								if(Utils.selectTmpImageList.get(k).imgId==imgId){
									found=true;
									break;
								}
								tmpidx++;
							}
							ImageSelect selval=new ImageSelect();
							// Each record takes the persisted counter as its indexId and then
							// bumps the counter, e.g. 7 is used and 8 is stored.
							int index = PreferenceManager.getIndexId();
							selval.indexId = index;
							PreferenceManager.setIndexId(index+1);
							selval.imgId = imgId;
							selval.bucketId = Utils.imageUri.get(i).bucketId;
							selval.imgUri=Utils.imageUri.get(i).images.get(j).imgUri.toString();
							// An image chosen earlier keeps its crop and position; a new one gets
							// cropIndex -1 and the position from the bucket.
							if(found){
								selval.cropIndex=Utils.selectTmpImageList.get(tmpidx).cropIndex;
								selval.imgPos=Utils.selectTmpImageList.get(tmpidx).imgPos;
							}
							else{
								selval.cropIndex=-1;
								selval.imgPos=imgPos;
							}
							db.addImageDetail(selval);
							Utils.selectImageList.add(selval);
						}
						else{
							// Negative imgPos: only images registered in listImgid are kept; the
							// rest are skipped.
							if(Utils.listImgid.containsKey(imgId)){
								int tmplen = Utils.selectTmpImageList.size();
								boolean found=false;
								int tmpidx=0;
								for (int k = 0; k < tmplen; k++) {
									if(Utils.selectTmpImageList.get(k).imgId==imgId){
										found=true;
										break;
									}
									tmpidx++;
								}
								// Same record building as the positive branch, except that a new
								// image's position comes from listImgid.
								ImageSelect selval=new ImageSelect();
								int index = PreferenceManager.getIndexId();
								selval.indexId = index;
								PreferenceManager.setIndexId(index+1);
								selval.imgId = imgId;
								selval.bucketId = Utils.imageUri.get(i).bucketId;
								selval.imgUri=Utils.imageUri.get(i).images.get(j).imgUri.toString();
								if(found){
									selval.cropIndex=Utils.selectTmpImageList.get(tmpidx).cropIndex;
									selval.imgPos=Utils.selectTmpImageList.get(tmpidx).imgPos;
								}
								else{
									selval.cropIndex=-1;
									selval.imgPos=Utils.listImgid.get(imgId);
								}
								db.addImageDetail(selval);
								Utils.selectImageList.add(selval);
							}
						}
					}
				}

			} 
			catch (ArrayIndexOutOfBoundsException e) {}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// With at least one image, the bucket lists are cleared and sorting follows. With
			// none, the dialog is closed and the user is asked to select an image.
			if (Utils.selectImageList.size() > 0) {
				if(Utils.imageUri.size()>0)
					Utils.imageUri.clear();
				if(Utils.imageUri2 .size()>0)
					Utils.imageUri2.clear();
				new removenullObject().execute();
			} else {

				if (pdSelection != null && pdSelection.isShowing()) {
					pdSelection.dismiss();
				}
				Toast.makeText(mContext, "Select At Least One Image", Toast.LENGTH_SHORT).show();

			}
		}
	}
	class removenullObject extends AsyncTask<Void, Void, String>{
		
		@Override
		protected String doInBackground(Void... params) {
			// Orders by imgPos ascending, e.g. positions 4, 1, 3 become 1, 3, 4.
			Comparator<ImageSelect> listComparator = new Comparator<ImageSelect>() {
				@Override
				public int compare(ImageSelect o1, ImageSelect o2) {
					return ((Integer) o1.imgPos).compareTo((Integer) o2.imgPos);
				}
			};
			
			Collections.sort(Utils.selectImageList, listComparator);
			return null;
		
		}
		
		/**
		 * Runs after sorting, so SelectImageActivity sees the list in position order.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pdSelection != null && pdSelection.isShowing()) {
				pdSelection.dismiss();
			}
			
			Intent intent = new Intent(AlbumListActivity.this,SelectImageActivity.class);
			// CLEAR_TOP removes any activities above an existing SelectImageActivity in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			if (iad.isLoaded()) {
	            iad.show();
	        }
		}	
	}
	
	/**
	 * Despite the extra's key "bucketid", the value sent is the pager list position passed in.
	 */
	public void callBucketDisplay(int position) {
		Intent intent = new Intent(mContext,DisplayAlbumActivity.class);
		intent.putExtra("bucketid", position);
		startActivityForResult(intent,RESULT_FROM_DISPLAYACTIVITY);
		if (iad.isLoaded()) {
            iad.show();
        }
	}
}
