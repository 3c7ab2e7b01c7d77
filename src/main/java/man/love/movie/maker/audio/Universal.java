package man.love.movie.maker.audio;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;

/**
 * Static fields shared across screens: the tab pager, its adapter and a bitmap.
 */
public class Universal {
	
	public static ViewPager viewPager;
	public static AudioSelect.TabPagerAdapter tabPagerAdapter;
	public static Bitmap Ringtone_Bitmap;
}
