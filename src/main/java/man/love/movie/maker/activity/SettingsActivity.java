/*
 * Lets the user pick the app's background color, either from fifteen preset swatches or from an
 * AmbilWarnaDialog picker. Each choice is saved through PreferenceManager and shown in
 * ivSelectColor. onCreate finds the views and wires listeners in FindByID, then addColorBox builds
 * the swatches into three rows. A help row opens ImagePagerActivity only when Utils reports a
 * connection, and the screen stays on until back or destroy clears the flag.
 */
package man.love.movie.maker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import man.love.movie.maker.PreferenceManager;
import man.love.movie.maker.R;
import man.love.movie.maker.slider.ImagePagerActivity;
import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.view.CustomTextView;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingsActivity extends Activity {
	Context mContext;

	ImageButton ivBtnBack, ivBtnNext;
	CustomTextView toolbarTitle;
	Toolbar mToolbar;

	LinearLayout  llFirst,llSecond,llThird;
	ArrayList<ImageView> ivList =  new ArrayList<ImageView>();
	ImageView ivSelectColor;


	Button btnAddCustomColor;
	

	/**
	 * Preset swatch colors; each swatch's tag is its index here, so the loop count of 15 in
	 * addColorBox must not exceed this array's length.
	 */
	String [] colors =	{ 
			"#000000",
			"#FFFFFF",
			"#8bcdfe",
			"#f458a9", 
			"#f2d23f", 
			"#46cf73", 
			"#ff9c2b", 
			"#ff6f6f", 
			"#c589fd", 
			"#9998fe", 
			"#00aa5f", 
			"#f01800", 
			"#ffc91e", 
			"#3f00dd", 
			"#fe0b6b",  
	};

	View.OnClickListener onclickBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();			
		}
	};

	View.OnClickListener onclickAddCustomColor = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openDialog(false);
		}
	};

	View.OnClickListener onclickllHelp = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(Utils.isInternetConnected(SettingsActivity.this)){
				Intent intent = new Intent(SettingsActivity.this,ImagePagerActivity.class);
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
			}
		}	
	};


	View.OnClickListener onclickIvColor = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// The tag was stored as a string in addColorBox, e.g. swatch 3 has tag "3" and selects
			// #f458a9.
			int position = Integer.parseInt(""+(view.getTag()));

			// The preference is written first and read back, so the preview shows the stored
			// value.
			PreferenceManager.setBackgroundColor(Color.parseColor(colors[position]));
			ivSelectColor.setBackgroundColor(PreferenceManager.getBackgroundColor());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_settings);
		mContext = this;
		mToolbar = (Toolbar)findViewById(R.id.toolbar);

		// FindByID must run before addColorBox, which adds swatches to the row layouts looked up
		// here.
		FindByID(); 

		addColorBox();
	}




	private void FindByID() {
		toolbarTitle = (CustomTextView)findViewById(R.id.toolbar_title); 
		toolbarTitle.setText(""+getResources().getString(R.string.action_settings));


		ivBtnBack = (ImageButton)findViewById(R.id.ivBtnBack);  
		ivBtnBack.setOnClickListener(onclickBack);

		ivBtnNext = (ImageButton)findViewById(R.id.ivBtnNext);  
		// The next button is hidden because this screen has no following step.
		ivBtnNext.setVisibility(View.GONE);

		llFirst	 = (LinearLayout)findViewById(R.id.llFirst);
		llSecond = (LinearLayout)findViewById(R.id.llSecond);
		llThird  = (LinearLayout)findViewById(R.id.llThird);

		ivSelectColor = (ImageView)findViewById(R.id.ivSelectColor);
		// The preview starts from the stored color.
		ivSelectColor.setBackgroundColor(PreferenceManager.getBackgroundColor());
		
		btnAddCustomColor  = (Button)findViewById(R.id.btnAddCustomColor);
		btnAddCustomColor.setOnClickListener(onclickAddCustomColor);
		findViewById(R.id.llHelp).setOnClickListener(onclickllHelp);
	}

	private void addColorBox() {
		// The list and all three rows are rebuilt from empty, so a repeated call does not
		// duplicate swatches.
		ivList = new ArrayList<ImageView>(); 

		if(llFirst.getChildCount()>0){
			llFirst.removeAllViews();
		}
		if(llSecond.getChildCount()>0){
			llSecond.removeAllViews();
		}
		if(llThird.getChildCount()>0){
			llThird.removeAllViews();
		}

		// 15 color boxes, five per row
		for(int i=0;i<15;i++){
			View view  = getLayoutInflater().inflate(R.layout.view_color_box, null);

			ImageView iv = (ImageView) view.findViewById(R.id.ivColor);			 
			iv.setTag(""+i);

			ColorDrawable cd = new ColorDrawable(Color.parseColor(colors[i]));
			iv.setImageDrawable(cd);
			iv.setBackgroundResource(R.drawable.btn_viewrect_light);

			// Each swatch is 42dp square with 8dp padding, leaving a 26dp color area inside the
			// light rectangle background.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPx(42), Utils.dpToPx(42));

			iv.setPadding(Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8));
			iv.setLayoutParams(params);
			iv.setOnClickListener(onclickIvColor);
			ivList.add(iv);

			// Indexes 0-4 fill the first row, 5-9 the second and 10-14 the third.
			if(i<5){
				llFirst.addView(view);
			}
			else if(i<10){
				llSecond.addView(view);
			}
			else if(i<15){
				llThird.addView(view);
			}
		}

	}
	
	/**
	 * Starting color given to the picker each time it opens.
	 */
	int color=Color.YELLOW;
	void openDialog(boolean supportsAlpha) {
		// Called with false from the add button, so there is no alpha slider; onOk saves the
		// picked color, and cancel leaves the stored color unchanged.
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, color, supportsAlpha, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onOk(AmbilWarnaDialog dialog, int ncolor) {

				PreferenceManager.setBackgroundColor(ncolor);
				ivSelectColor.setBackgroundColor(PreferenceManager.getBackgroundColor());
			}

			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
			}
		});
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();	
	
	}
	
	@Override
	public void onBackPressed() {
		// Clears the keep-screen-on flag set in onCreate before leaving.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onBackPressed();
	}
	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
}
