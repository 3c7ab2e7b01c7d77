/*
 * Hosts an audio picker as a two-page ViewPager with custom text tabs and underline views, and
 * loads a banner and an interstitial ad. onCreate must call FindByID before setViewPager, because
 * setViewPager colors the first tab, and the tab listeners use the pager that setViewPager
 * assigns. The choice goes back to the caller through CallAudioIntent or CallGalleryAudioIntent as
 * a RESULT_OK intent with "audiopath" and "audioname" extras, after which the activity finishes
 * and shows the interstitial if it has loaded. The screen is kept on while the picker is open.
 */
package man.love.movie.maker.audio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import man.love.movie.maker.R;
import man.love.movie.maker.view.CustomTextView;

public class AudioSelectH extends ActionBarActivity {

    // /////////////////////// identifier ////////////////////////
    Toolbar mToolbar;
    CustomTextView toolbarTitle;
    static CustomTextView toolbarnofpics;
    Context mContext;
    /**
     * Loaded once in onCreate. Every exit path shows it only if isLoaded() is already true, and
     * nothing waits for a load to finish.
     */
    private InterstitialAd iad;
    //	content view identifier

    LinearLayout rlParentView;

    ViewPager pager;
    AudioViewPagerMainAdapter adapter;

    // /////////////////////// Toolbar Action ///////////////////////////
    FrameLayout flTab;
    TextView tvTabFirst, tvTabSecond;
    ImageButton ivBtnBack, ivBtnNext;
    View viewFirst, viewSecond;

    // /////////////////////// Toolbar Action ///////////////////////////
    int Numboftabs = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_audioh);

        // /////////////////////// calling google interstital classs ////////////////////////
        iad = new InterstitialAd(this);
        iad.setAdUnitId(getString(R.string.maninterestial));
        AdRequest adRequest = new AdRequest.Builder().build();
        iad.loadAd(adRequest);
        // /////////////////////// ends googleinterstal class ////////////////////////

        //////////////////////banner ad ////////////////////////////
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequestnew = new AdRequest.Builder().build();
        mAdView.loadAd(adRequestnew);
        //////////////////////banner ad ////////////////////////////

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // ////////////////////// application identifier ////////////////////

        mContext = this;

        // ////////////////////// content view identifier ////////////////////

        rlParentView = (LinearLayout) findViewById(R.id.rlParentView);



        // ////////////////////// Toolbar initialization ////////////////////

        mToolbar = (Toolbar) findViewById(R.id.toolbar);


        FindByID();
        setViewPager();

    }


    /**
     * Binds the header views. The back button routes through onBackPressed, so it gets the same
     * interstitial handling as the system back key.
     */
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
        tvTabFirst.setText("LOVE SONG");
        tvTabSecond.setText("AUDIO GALLERY");

    }

    @Override
    public void onBackPressed() {
        // The activity is marked finishing before the interstitial is shown, and the superclass
        // back handling still runs afterwards.
        finish();
        if (iad.isLoaded()) {
            iad.show();
        }
        super.onBackPressed();
    }

    /**
     * The "" + prefix turns a null path into the text "null", but audioname is passed as it is, so
     * a null name stays null.
     */
    public void CallAudioIntent(String audiopath, final String audioname) {

        Intent intent = new Intent();
        intent.putExtra("audiopath", "" + audiopath);
        intent.putExtra("audioname", audioname);
        setResult(RESULT_OK, intent);
        finish();

        if (iad.isLoaded()) {
            iad.show();
        }

    }

    /**
     * Unlike CallAudioIntent, both extras are prefixed with "", so neither can arrive as null.
     */
    public void CallGalleryAudioIntent(final String filename, String audioname) {
        Intent intent = new Intent();
        intent.putExtra("audiopath", "" + filename);
        intent.putExtra("audioname", "" + audioname);
        setResult(RESULT_OK, intent);
        finish();

        if (iad.isLoaded()) {
            iad.show();
        }
    }

    View.OnClickListener onclickFirstTab = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clears both tabs first and then highlights one. The following setCurrentItem
            // triggers onPageSelected only if the page actually changes, which repeats the
            // highlight and notifies the adapter.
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


        }
    };

    /**
     * Resets both tabs to gray with hidden underlines. Every caller then highlights exactly one
     * tab.
     */
    private void setTabSelection() {
        tvTabFirst.setTextColor(Color.GRAY);
        viewFirst.setVisibility(View.INVISIBLE);
        tvTabSecond.setTextColor(Color.GRAY);
        viewSecond.setVisibility(View.INVISIBLE);

    }

    private void setViewPager() {
        pager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new AudioViewPagerMainAdapter(
                getSupportFragmentManager(), Numboftabs, mContext);
        pager.setAdapter(adapter);
        // Page 0 is selected before the listener is attached, so the first tab is highlighted here
        // directly rather than through onPageSelected.
        pager.setCurrentItem(0);
        setTabSelection();
        tvTabFirst.setTextColor(getResources().getColor(R.color.primary_color));
        viewFirst.setVisibility(View.VISIBLE);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                setTabSelection();
                if (pos == 0) {
                    tvTabFirst.setTextColor(getResources().getColor(R.color.primary_color));
                    viewFirst.setVisibility(View.VISIBLE);
                    // Because the adapter returns POSITION_NONE, this recreates the pages on every
                    // selection, so a revisited tab gets a fresh fragment.
                    adapter.notifyDataSetChanged();
                } else if (pos == 1) {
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
}
