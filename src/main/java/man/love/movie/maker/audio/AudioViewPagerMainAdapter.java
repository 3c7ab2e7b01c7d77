/*
 * Supplies pages for AudioSelectH's pager from a tab count set at construction. Position 0 is a
 * FragementAudio built with the stored context, and every other position is a FragmentVideo.
 */
package man.love.movie.maker.audio;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AudioViewPagerMainAdapter extends FragmentStatePagerAdapter {
    int NumbOfTabs;
    Context pagerContext;

    ImageLoader imgLoader;

    /**
     * This constructor leaves NumbOfTabs at 0 and pagerContext null, so the pager it feeds has no
     * pages.
     */
    public AudioViewPagerMainAdapter(FragmentManager fm) {
        super(fm);
    }

    public AudioViewPagerMainAdapter(FragmentManager fm, int numbOfTabs,
                                     Context context) {
        super(fm);
        this.pagerContext = context;
        this.NumbOfTabs = numbOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if (position == 0) {

            fragment = new FragementAudio(pagerContext);
        } else {

            fragment = new FragmentVideo();

        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // notifyDataSetChanged therefore destroys and rebuilds every page.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Null titles are enough because AudioSelectH draws its own text tabs.
        return null;
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }

}
