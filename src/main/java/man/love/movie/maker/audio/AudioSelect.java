/*
 * Shows two tabs in a ViewPager with a SlidingTabLayout: FragementAudio at position 0 and
 * FragmentVideo at position 1.
 */
package man.love.movie.maker.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import man.love.movie.maker.R;

/**
 * Two-tab picker. The adapter and pager are also published through Universal.tabPagerAdapter and
 * Universal.viewPager.
 */
public class AudioSelect extends ActionBarActivity {
	SlidingTabLayout tabs;
	/**
	 * Indexed by page position through getPageTitle, so its order must match getItem.
	 */
	CharSequence Titles[] = { "Birthday Song", "Audio Gallery" };
	ViewPager viewPager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);

		tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		// Set before setViewPager so that the tab strip splits its width evenly.
		tabs.setDistributeEvenly(true);
		 viewPager = (ViewPager) this.findViewById(R.id.pager);
		Universal.tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
		viewPager.setAdapter(Universal.tabPagerAdapter);

		Universal.viewPager=viewPager;
        tabs.setViewPager(viewPager);
	}

	public class TabPagerAdapter extends FragmentPagerAdapter {
		final int PAGE_COUNT = 2;
		Context context;

		public TabPagerAdapter(FragmentManager fm, Context context) {
			super(fm);

			this.context = context;

		}

		public CharSequence getPageTitle(int position) {
			return Titles[position];

		}

		public int getCount() {
			return PAGE_COUNT;
		}

		public int getItemPosition(Object object) {
			// Marks every page as stale on notifyDataSetChanged, so ViewPager asks for its pages
			// again.
			return POSITION_NONE;

		}

		public Fragment getItem(int pos) {

			Fragment fragment = null;

			switch (pos) {
			case 0:
				fragment = new FragementAudio(context);
				break;
				case 1:
				fragment = new FragmentVideo();
				break;


			}
			// It stays null for any position other than 0 or 1, but getCount limits requests to
			// those two.
			return fragment;
		}

	}

}
